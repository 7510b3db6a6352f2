package com.telnevia.talk.cache.dao;

public interface SpecialDao {
}
