/*
 * Holds the views of one recording row and fills them from a RecordBean. It shows the mission
 * score either as text or as five stars, chosen by the view type. It also sends a like request and
 * writes the returned like count back into the row. bindViews must run before bind, bindScore or
 * setDividerMargin, since those use the views it looks up. A like response is tied to the record
 * that was liked, not to whatever the row shows later.
 */
package com.telnevia.talk.adapter.acc;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.RecordBean;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;

public class RecordViewHolder implements OnClickListener,
		RequestBuilder.RequestCallback, ApiCallback {
	public TextView scoreView;//评分
	public ImageView star1, star2, star3, star4, star5;
	
	public ImageView playIcon;
	
	public TextView enNameView;
	public TextView cnNameView;
	
	public TextView likeNumView;
	public TextView commentNumView;

	public ImageView praiseIcon; //赞
	public ImageView commentIcon; //写评论
	
	public TextView pkView; //PK
	
	public LinearLayout praiseLayout;
	public RelativeLayout commentLayout;
	
	public LinearLayout pkLayout;

	public View divider;

	public int position = -1;
	public int viewType = 0;// 0 显示分数, 1 显示星星
	public RecordBean record = null;
	/**
	 * Record captured when a like is sent, so the response updates that record even if this holder
	 * has been rebound since.
	 */
	private RecordBean likeRecord = null;

	public void bindViews(View parent, int type, String userId) {
		// The tag lets code holding the row view get this holder back through getTag.
		parent.setTag(this);
		this.viewType = type;

		// Type 0 looks up only the score text and type 1 only the stars. Any other value binds
		// neither, and bindScore then does nothing.
		if (viewType == 0) {
			scoreView = (TextView) parent.findViewById(R.id.mTvScore);
		} else if (viewType == 1) {
			star1 = (ImageView) parent.findViewById(R.id.mIvStart1);
			star2 = (ImageView) parent.findViewById(R.id.mIvStart2);
			star3 = (ImageView) parent.findViewById(R.id.mIvStart3);
			star4 = (ImageView) parent.findViewById(R.id.mIvStart4);
			star5 = (ImageView) parent.findViewById(R.id.mIvStart5);
		}
		
		playIcon = (ImageView) parent.findViewById(R.id.mIvPlay);
		cnNameView = (TextView) parent.findViewById(R.id.mTvCnName);
		enNameView = (TextView) parent.findViewById(R.id.mTvEnName);
		likeNumView = (TextView) parent.findViewById(R.id.mTvPraiseNum);
		commentNumView = (TextView) parent.findViewById(R.id.mTvCom);
		praiseIcon = (ImageView) parent.findViewById(R.id.mIvPraise);
		commentIcon = (ImageView) parent.findViewById(R.id.mIvCom);
		
		
		divider = parent.findViewById(R.id.view_line);
		
		praiseLayout = (LinearLayout) parent.findViewById(R.id.mRlPraise);
		pkLayout = (LinearLayout) parent.findViewById(R.id.mLlPK);
		pkView = (TextView) parent.findViewById(R.id.mTvPK);
		commentLayout = (RelativeLayout) parent.findViewById(R.id.mRlCom);
		playIcon.setOnClickListener(this);
		praiseLayout.setOnClickListener(this);

		// Some row layouts have no comment or PK area, so those listeners are attached only when
		// the view exists.
		if (commentLayout != null) {
			commentLayout.setOnClickListener(this);
		}
		if(pkLayout != null){
			pkLayout.setOnClickListener(this);
		}
		
		// 自己的录音不显示PK
		if(!TextUtils.isEmpty(userId)){
			// The PK area is hidden when the given user id matches the logged-in session's user
			// id.
			if (userId.equals(UserKeys.UserSession.getUserId())) {
				if(pkLayout != null){
					pkLayout.setVisibility(View.GONE);
				}
			}
		}
	}
	
	public void setDividerMargin(int margin) {
		// The divider's layout params are cast to RelativeLayout params, so its parent must be a
		// RelativeLayout.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) divider.getLayoutParams();
		lp.leftMargin = margin;
		divider.setLayoutParams(lp);
	}

	public void bind(int pos, RecordBean bean) {
		position = pos;
		// The check uses object identity. Rebinding the same bean object keeps the old views even
		// if its fields changed, though position is still updated.
		if (bean == record) {
			return;
		}

		record = bean;
		bindScore(bean);

		cnNameView.setText(bean.cnName);
		enNameView.setText(bean.enName);
		// A zero count shows the fixed label text instead of the number.
		if (bean.likeNum == 0) {
			likeNumView.setText("赞");
		} else {
			likeNumView.setText(""+bean.likeNum);
		}
		if (commentNumView != null) {
			if(bean.commentNums > 0){
				commentNumView.setVisibility(View.VISIBLE);
				commentNumView.setText(""+bean.commentNums);
			}else{
				commentNumView.setVisibility(View.GONE);
			}
		}
		
		if (bean.likeStatus) {
			praiseIcon.setImageResource(R.drawable.icon_praise_press);
		} else {
			praiseIcon.setImageResource(R.drawable.icon_praise_normal);
		}
		
		if (pkView != null) {
			// Locked records (unlock 0) show PK text in gray; any other value shows it in red.
			if (bean.unlock == 0) { //未解锁
				pkView.setTextColor(pkView.getContext().getResources().getColor(R.color.gray_keyworddialog));
			} else {
				pkView.setTextColor(pkView.getContext().getResources().getColor(R.color.red));
			}
		}

	}

	public void bindScore(RecordBean bean) {
		if (viewType == 0) {
			scoreView.setText(bean.missionScore + "分");
		} else if (viewType == 1) {
			// The star path goes through setScore, which parses the number back from its string
			// form.
			setScore(String.valueOf(bean.missionScore));
		}
	}



	@Override
	public void onClick(View v) {
	}

	public void submitScore(int number) { //点赞
		// Remember the record now, because the reply arrives later and may find the holder showing
		// another row.
		likeRecord = record;
		new RequestBuilder().setUrl(ApiUrls.setMissionLikeDataUrl).setListener(this)
		.addParam("userId", record.missionUserId).addParam("missionId", record.missionId)
		.addParam("number", number).addParam("url", record.voiceKey).send(null);
	}

	@Override
	public boolean onResponse(String other, ResponseData dasO) {
		String likeNumber = dasO.getString("res", "likeNumber");
		if (likeNumber != null) {
			if (likeRecord != null) {
				// A count that cannot be parsed leaves likeNum unchanged, but the view below still
				// shows the raw string.
				try {
					likeRecord.likeNum = Integer.parseInt(likeNumber);
				} catch (NumberFormatException e) {
				}
			}
			// The row text is updated only while this holder still displays the liked record.
			if (likeRecord == record) {
				likeNumView.setText(likeNumber.equals("0") ? "赞" : likeNumber);
			}
		}
		return true;
	}


	public void setScore(String scoreStr) {
		// A score n from 0 to 5 fills the first n stars; for example, 3 fills stars 1 to 3 and
		// empties 4 and 5. Other values leave the star images as they were.
		int score = Integer.parseInt(scoreStr);
		if (score == 5) {
			star1.setImageResource(R.drawable.icon_start);
			star2.setImageResource(R.drawable.icon_start);
			star3.setImageResource(R.drawable.icon_start);
			star4.setImageResource(R.drawable.icon_start);
			star5.setImageResource(R.drawable.icon_start);
			
		} else if (score == 4) {
			star1.setImageResource(R.drawable.icon_start);
			star2.setImageResource(R.drawable.icon_start);
			star3.setImageResource(R.drawable.icon_start);
			star4.setImageResource(R.drawable.icon_start);
			star5.setImageResource(R.drawable.icon_start_normal);
		
		
		} else if (score == 3) {
			star1.setImageResource(R.drawable.icon_start);
			star2.setImageResource(R.drawable.icon_start);
			star3.setImageResource(R.drawable.icon_start);
			star4.setImageResource(R.drawable.icon_start_normal);
			star5.setImageResource(R.drawable.icon_start_normal);
			
		} else if (score == 2) {
			star1.setImageResource(R.drawable.icon_start);
			star2.setImageResource(R.drawable.icon_start);
			star3.setImageResource(R.drawable.icon_start_normal);
			star4.setImageResource(R.drawable.icon_start_normal);
			star5.setImageResource(R.drawable.icon_start_normal);
			
		} else if (score == 1) {
			star1.setImageResource(R.drawable.icon_start);
			star2.setImageResource(R.drawable.icon_start_normal);
			star3.setImageResource(R.drawable.icon_start_normal);
			star4.setImageResource(R.drawable.icon_start_normal);
			star5.setImageResource(R.drawable.icon_start_normal);
			
		} else if (score == 0) {
			star1.setImageResource(R.drawable.icon_start_normal);
			star2.setImageResource(R.drawable.icon_start_normal);
			star3.setImageResource(R.drawable.icon_start_normal);
			star4.setImageResource(R.drawable.icon_start_normal);
			star5.setImageResource(R.drawable.icon_start_normal);
		}
	}

}
