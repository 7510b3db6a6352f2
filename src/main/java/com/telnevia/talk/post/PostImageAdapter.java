/*
 * Lists a post's images one per row, each at full screen width with its height scaled to keep the
 * image's proportions. Rows are reused through the tag, and sizing and loading run on every
 * getView.
 */
package com.telnevia.talk.post;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.frame.ActivityHost;
import app.frame.Closeables;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.topic.PostInfo;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;

import app.adapter.BaseListAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class PostImageAdapter extends BaseListAdapter<PostInfo.Content> implements Closeables {

	private ActivityHost host;

	public PostImageAdapter(ActivityHost host) {
		this.host = host;
		items = new ArrayList<PostInfo.Content>();
		imageOptions = ImageLoaderHelper.buildOptions(R.drawable.icon_album_img);
		// Every row uses the full screen width, read once at construction.
		imageWidth = AppHolder.screenWidth;
	}

	public DisplayImageOptions imageOptions = null;
	private int imageWidth;


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecycleImageView imageView = null;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item_post_image, null);
			imageView = (RecycleImageView) convertView.findViewById(R.id.mIvBg);
			// The row's tag holds the image view, while the image view's own tag holds the bound
			// Content.
			convertView.setTag(imageView);
		} else {
			imageView = (RecycleImageView) convertView.getTag();
		}

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		PostInfo.Content data = items.get(position);
		imageView.setTag(data);
		// Integer math multiplies before dividing: 600 high and 800 wide on a 1080 screen gives
		// 810. A zero width falls back to wrapping the image's own height
		try {
			// Scale the height to keep the image's aspect ratio at full width
			lp.height = data.width > 0 ? (data.height * imageWidth / data.width) : ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.width = imageWidth;
			imageView.setLayoutParams(lp);
			imageView.init(data.value, imageOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}
}
