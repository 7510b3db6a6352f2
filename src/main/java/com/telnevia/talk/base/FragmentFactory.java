/*
 * Maps a numeric screen id to a newly created support-library Fragment and, when a Bundle is
 * given, attaches it as the fragment's arguments. createFragment is the only entry point: a switch
 * picks the class, then the optional arguments are set before the instance is returned. The
 * factory keeps no state, so each call yields a fresh fragment, and several ids map to the same
 * class.
 */
package com.telnevia.talk.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telnevia.talk.home.AudioLessonFragment;
import com.telnevia.talk.login.GuidanceFragment;
import com.telnevia.talk.home.LessonGuideFragment;
import com.telnevia.talk.home.LessonListFragment;
import com.telnevia.talk.home.LessonRankFragment;
import com.telnevia.talk.home.LessonSelectFragment;
import com.telnevia.talk.home.PassedFragment;
import com.telnevia.talk.home.PassingFragment;
import com.telnevia.talk.home.RecordPermFragment;
import com.telnevia.talk.home.RedOffFragment;
import com.telnevia.talk.home.SearchFragment;
import com.telnevia.talk.home.SpecialLessonFragment;
import com.telnevia.talk.home.SpecialReviewFragment;
import com.telnevia.talk.home.SpeakExerciseFragment;
import com.telnevia.talk.home.WordListFragment;
import com.telnevia.talk.home.HomeTopicFragment;
import com.telnevia.talk.home2.AchieveShareFragment;
import com.telnevia.talk.login.FindPwdFragment;
import com.telnevia.talk.login.LoginFragment;
import com.telnevia.talk.login.PhoneLoginFragment;
import com.telnevia.talk.login.RegisterFragment;
import com.telnevia.talk.login.ResetPasswordFragment;
import com.telnevia.talk.login.VerifyPhoneFragment;
import com.telnevia.talk.home2.FeedbackFragment;
import com.telnevia.talk.home2.HomeDialogFragment;
import com.telnevia.talk.home2.HomeFragment;
import com.telnevia.talk.home.LessonDetailFragment;
import com.telnevia.talk.home2.LevelUpgradeFragment;
import com.telnevia.talk.home2.MsgCenterFragment;
import com.telnevia.talk.home2.NotifySettingsFragment;
import com.telnevia.talk.home2.RankingFragment;
import com.telnevia.talk.profile.AddFriendFragment;
import com.telnevia.talk.profile.FansListFragment;
import com.telnevia.talk.profile.LearnRecordFragment;
import com.telnevia.talk.profile.MyInfoFragment;
import com.telnevia.talk.profile.MyRecordFragment;
import com.telnevia.talk.profile.MyTaskFragment;
import com.telnevia.talk.profile.ProfileEditFragment;
import com.telnevia.talk.profile.TeacherInfoFragment;
import com.telnevia.talk.profile.ResetNickFragment;
import com.telnevia.talk.openclass.BuyRecordFragment;
import com.telnevia.talk.openclass.GoodsListFragment;
import com.telnevia.talk.openclass.MyCourseListFragment;
import com.telnevia.talk.openclass.OpenClassFragment;
import com.telnevia.talk.openclass.PayClassSuccessFragment;
import com.telnevia.talk.openclass.PayWebFragment;
import com.telnevia.talk.openclass.SetEnglishNameFragment;
import com.telnevia.talk.openclass.TalkIntroFragment;
import com.telnevia.talk.openclass.TutorLessonFragment;
import com.telnevia.talk.target.DailyTargetHintFragment;
import com.telnevia.talk.target.LearnTargetFragment;
import com.telnevia.talk.target.TargetShareFragment;
import com.telnevia.talk.post.PostDetailFragment;
import com.telnevia.talk.post.PostListFragment;
import com.telnevia.talk.post.TopicAnswerFragment;
import com.telnevia.talk.post.TopicDetailFragment;
import com.telnevia.talk.post.TopicListFragment;
import com.telnevia.talk.post.TopicReplyFragment;
import com.telnevia.talk.listen.AlbumDetailFragment;
import com.telnevia.talk.listen.AlbumListFragment;
import com.telnevia.talk.listen.AudioListenFragment;
import com.telnevia.talk.listen.DownloadFragment;

/**
 * Has no fields, so one instance can serve any number of callers and calls.
 */
public class FragmentFactory {

	/**
	 * fragmentId selects the screen class, and bundle may be null, in which case the fragment gets
	 * no arguments. For example, createFragment(2300, b) builds a PassingFragment with b as its
	 * arguments, while createFragment(2300, null) builds the same class without arguments. An id
	 * with no matching case leaves fragment null.
	 */
	public Fragment createFragment(int fragmentId, Bundle bundle) {
		Fragment fragment = null;

		// Ids are multiples of 100 from 1000 to 9200 with gaps: 2100, 2900, 3200, 3600 through
		// 4500, 5900, 6600, 7800 and 8700 have no case.
		switch (fragmentId) {
		// Ids 1000 and 2200 both build GuidanceFragment, so either id yields the same screen
		// class.
		case 1000:
			fragment = new GuidanceFragment();
			break;
		case 1100:
			fragment = new LoginFragment();
			break;
		case 1200:
			fragment = new PhoneLoginFragment();
			break;
		case 1300:
			fragment = new RegisterFragment();
			break;
		case 1400:
			fragment = new FindPwdFragment();
			break;
		case 1500:
			fragment = new VerifyPhoneFragment();
			break;
		case 1600:
			fragment = new ResetPasswordFragment();
			break;
		case 1700:
			fragment = new AchieveShareFragment();
			break;
		case 1800:
			fragment = new HomeFragment();
			break;
		case 1900:
			fragment = new LessonDetailFragment();
			break;
		case 2000:
			fragment = new SpeakExerciseFragment();
			break;
		case 2200:
			fragment = new GuidanceFragment();
			break;
		case 2300:
			fragment = new PassingFragment();
			break;
		case 2400:
			fragment = new PassedFragment();
			break;
		case 2500:
			fragment = new LessonRankFragment();
			break;
		case 2600:
			fragment = new SpecialLessonFragment();
			break;
		case 2700:
			fragment = new RecordPermFragment();
			break;
		case 2800:
			fragment = new LessonSelectFragment();
			break;
		case 3000:
			fragment = new RankingFragment();
			break;
		case 3100:
			fragment = new MsgCenterFragment();
			break;
		case 3300:
			fragment = new ResetNickFragment();
			break;
		case 3400:
			fragment = new MyTaskFragment();
			break;
		// Ids 3500 and 6000 both give a FeedbackFragment.
		case 3500:
			fragment = new FeedbackFragment();
			break;
		case 4600:
			fragment = new MyRecordFragment();
			break;
		case 4700:
			fragment = new LearnRecordFragment();
			break;
		case 4800:
			fragment = new TopicDetailFragment();
			break;
		case 4900:
			fragment = new TopicAnswerFragment();
			break;
		case 5000:
			fragment = new TopicReplyFragment();
			break;
		case 5100:
			fragment = new HomeDialogFragment();
			break;
		case 5200:
			fragment = new NotifySettingsFragment();
			break;
		case 5300:
			fragment = new AlbumDetailFragment();
			break;
		case 5400:
			fragment = new AudioListenFragment();
			break;
		case 5500:
			fragment = new DownloadFragment();
			break;
		case 5600:
			fragment = new LearnTargetFragment();
			break;
		case 5700:
			fragment = new TargetShareFragment();
			break;
		case 5800:
			fragment = new DailyTargetHintFragment();
			break;
		case 6000:
			fragment = new FeedbackFragment();
			break;
		case 6100:
			fragment = new FansListFragment();
			break;
		case 6200:
			fragment = new MyInfoFragment();
			break;
		case 6300:
			fragment = new ProfileEditFragment();
			break;
		// This WordListFragment is written fully qualified because it comes from the word package,
		// while the imported WordListFragment used for 6700 comes from the home package, so the
		// two ids give different classes.
		case 6400:
			fragment = new com.telnevia.talk.word.WordListFragment();
			break;
		case 6500:
			fragment = new SearchFragment();
			break;
		case 6700:
			fragment = new WordListFragment();
			break;
		case 6800:
			fragment = new PostDetailFragment();
			break;
		case 6900:
			fragment = new SpecialReviewFragment();
			break;
		case 7000:
			fragment = new PostListFragment();
			break;
		case 7100:
			fragment = new TopicListFragment();
			break;
		case 7200:
			fragment = new AddFriendFragment();
			break;
		// Ids 7300 and 7500 both build OpenClassFragment.
		case 7300:
			fragment = new OpenClassFragment();
			break;
		case 7400:
			fragment = new LessonGuideFragment();
			break;
		case 7500:
			fragment = new OpenClassFragment();
			break;
		case 7600:
			fragment = new BuyRecordFragment();
			break;
		case 7700:
			fragment = new GoodsListFragment();
			break;
		case 7900:
			fragment = new AlbumListFragment();
			break;
		case 8000:
			fragment = new PayWebFragment();
			break;
		case 8100:
			fragment = new LessonListFragment();
			break;
		case 8200:
			fragment = new HomeTopicFragment();
			break;
		case 8300:
			fragment = new SetEnglishNameFragment();
			break;
		case 8400:
			fragment = new MyCourseListFragment();
			break;
		case 8500:
			fragment = new TeacherInfoFragment();
			break;
		case 8600:
			fragment = new TalkIntroFragment();
			break;
		case 8800:
			fragment = new PayClassSuccessFragment();
			break;
		case 8900:
			fragment = new TutorLessonFragment();
			break;
		case 9000:
			fragment = new RedOffFragment();
			break;

		case 9100:
			fragment = new LevelUpgradeFragment();
			break;

		// 9200 is the highest id handled, so any larger value falls through with no match.
		case 9200:
			fragment = new AudioLessonFragment();
			break;
		}

		// Arguments are attached straight after construction, before the caller adds the fragment
		// anywhere, and the fragment reads them back through getArguments. A null bundle skips
		// this step.
		if (null != bundle)
			fragment.setArguments(bundle);

		// Nothing here keeps a reference to the instance, so the caller owns it.
		return fragment;
	}
}
