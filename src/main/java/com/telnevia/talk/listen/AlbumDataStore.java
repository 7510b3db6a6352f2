/*
 * Keeps one album and its audio list in memory and moves them to and from the property cache file
 * given to setCacheFile, which load and save both need first. load fills the fields from the file
 * and save writes them back, and each calls the subclass hook persistExtras last, with a flag
 * telling the direction. Lookups by position, id or download URL read the in-memory list.
 */
package com.telnevia.talk.listen;

import app.util.PropertyCache;

import com.telnevia.talk.bean.listen.AlbumInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * 专辑数据保存/恢复类
 */
public abstract class AlbumDataStore {

    public File cacheFile;
    public ArrayList<AlbumInfo.Audio> audios;
    public AlbumInfo.Album album;

    public void setCacheFile(File cacheFile) {
        this.cacheFile = cacheFile;
    }

    /**
     * A missing audio list becomes an empty one so that later lookups can call size; album may
     * stay null. persistExtras runs only after the base fields are read.
     */
    public void load() {
        PropertyCache propsCache = new PropertyCache(cacheFile);
        propsCache.load();
        audios = propsCache.getList("audios", AlbumInfo.Audio.class);
        if(audios == null){
            audios = new ArrayList<>(8);
        }
        album = propsCache.getObject("album", AlbumInfo.Album.class);
        persistExtras(propsCache, true);
    }

    /**
     * Extras are put before propsCache.save so they go out in the same write; album is only
     * written when it is set.
     */
    public void save() {
        PropertyCache propsCache = new PropertyCache(cacheFile);
        propsCache.put("audios", audios);
        if(album != null){
            propsCache.put("album", album);
        }
        persistExtras(propsCache, false);
        propsCache.save();
    }

    protected abstract void persistExtras(PropertyCache propsCache, boolean load);

    public void setData(AlbumInfo.Album album, ArrayList<AlbumInfo.Audio> audios) {
        this.album = album;
        this.audios = audios;
    }

    /**
     * Returns null for any index outside 0..size-1, for example pos 5 on a list of 5; audios must
     * be non-null, which load ensures.
     */
    public AlbumInfo.Audio getAudio(int pos) {
        if(pos > -1 && pos < audios.size()) {
            return audios.get(pos);
        }
        return null;
    }

    public AlbumInfo.Audio getAudioById(String audioId) {
       return findAudioById(audios, audioId);
    }

    /** 根据音频id查找对应音频 */
    public static AlbumInfo.Audio findAudioById(ArrayList<AlbumInfo.Audio> audios, String audioId){
        if(audios != null && audioId != null){
            for (AlbumInfo.Audio audio : audios) {
                if(audio.id != null && audioId.equals(audio.id)) {
                    return audio;
                }
            }
        }
        return null;
    }

    /**
     * Returns the zero-based position of the first item whose id matches, or -1 when none does or
     * either argument is null.
     */
    public static int indexOfAudio(ArrayList<AlbumInfo.HotItem> audios, String audioId) {
        int index = 0;
        if(audios != null && audioId != null){
            for (AlbumInfo.Audio audio : audios) {
                if(audio.id != null && audioId.equals(audio.id)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    public AlbumInfo.Audio getAudioByUrl(String audioUrl) {
        return findAudioByUrl(audios, audioUrl);
    }

    /** 根据音频下载地址查找对应音频 */
    public static AlbumInfo.Audio findAudioByUrl(ArrayList<AlbumInfo.Audio> audios, String audioUrl) {
        if(audios != null && audioUrl != null){
            for (AlbumInfo.Audio audio : audios) {
                if(audio.mp3Url != null && audioUrl.equals(audio.mp3Url)) {
                    return audio;
                }
            }
        }
        return null;
    }
}
