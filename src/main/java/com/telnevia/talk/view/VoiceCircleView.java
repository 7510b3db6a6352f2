/*
 * Draws a volume indicator: a filled grey circle when idle, and while recording three concentric
 * circles whose radii grow in steps with the last volume value. setValue redraws only while
 * recording, and setRecord redraws only on a change. onDraw centres on the width and height given
 * to setSize, not on the measured size, so setSize must be called before the circles land in the
 * middle.
 */
package com.telnevia.talk.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dashe.tallkk.R;
import com.talk51.afast.utils.DimensionPixelUtil;

public class VoiceCircleView extends View {

	private static final String TAG=VoiceCircleView.class.getSimpleName();

	/**音量*/
	private double volume=0;
	/**宽度 高度*/
	private int width,height;
	/**画笔*/
	private Paint baseCirclePaint,midRingPaint,outerRingPaint,centerPaint;
	/**录音中*/
	private boolean recording;

	/**
	 * Kept for the dip conversions in onDraw.
	 */
	private Context context;

	/**
	 * Radius of the idle circle: 33 dp converted to pixels.
	 */
	private float baseRadius;

	public VoiceCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public VoiceCircleView(Context context) {
		super(context);
		init(context);
	}

	void init(Context context){
		this.context=context;
		
		Resources resources=context.getResources();
		
		int centerColor=resources.getColor(R.color.voice_yellow1);
		int outterColor=resources.getColor(R.color.voice_yellow2);
		int midColor=resources.getColor(R.color.voice_yellow3);
		
		
		// Transparent background, so only the circles show.
		setBackgroundColor(resources.getColor(android.R.color.transparent));
		this.baseRadius=DimensionPixelUtil.dip2px(context, 33);
		
		// The base and centre paints fill, while the two ring paints stroke. In onDraw,
		// outerRingPaint strokes the middle ring and midRingPaint strokes the outermost ring.
		baseCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		baseCirclePaint.setColor(resources.getColor(R.color.gray3));
		baseCirclePaint.setStrokeWidth(2);
		baseCirclePaint.setStyle(Paint.Style.FILL);
		
		midRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		midRingPaint.setColor(midColor);
		midRingPaint.setStrokeWidth(3);
		midRingPaint.setStyle(Paint.Style.STROKE);

		outerRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outerRingPaint.setColor(outterColor);
		outerRingPaint.setStrokeWidth(5);
		outerRingPaint.setStyle(Paint.Style.STROKE);

		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPaint.setColor(centerColor);
		centerPaint.setStrokeWidth(2);
		centerPaint.setStyle(Paint.Style.FILL);

	}
	/**设置音量值，录音中时重绘
	 * @param volume
	 */
	public void setValue(double volume){
		this.volume=volume;
		// Volume changes redraw only while recording; the idle circle ignores volume.
		if(recording){
			invalidate();
		}
	}
	public void setRecord(boolean record){
		// Redraws only when the mode changes.
		if(recording!=record){
			recording=record;
			invalidate();
		}
	}

	/**父容器调用，告诉子view显示的范围*/
	public void setSize(int width,int height){
		this.width=width;
		this.height=height;

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		/**最大的半径*/
		int maxRadius;
		/**外圈附加的半径*/
		int maxGap;

		/**中半径*/
		int midRadius;
		/**中圈附加的半径*/
		int midGap;
		super.onDraw(canvas);

		// A volume above 40 picks a size band; 40 or below draws the idle circle even while
		// recording.
		if(recording){
			//根据音量值计算半径
			if(volume>75){
				maxRadius= DimensionPixelUtil.dip2px(context, 50);
				midRadius=DimensionPixelUtil.dip2px(context, 43);
				maxGap=DimensionPixelUtil.dip2px(context, 17);
				midGap=DimensionPixelUtil.dip2px(context, 17);
				
			}else if(volume>65){
				maxRadius= DimensionPixelUtil.dip2px(context, 43);
				midRadius=DimensionPixelUtil.dip2px(context, 37);
				maxGap=DimensionPixelUtil.dip2px(context, 10);
				midGap=DimensionPixelUtil.dip2px(context, 10);
				
			}else if(volume>60){
				maxRadius= DimensionPixelUtil.dip2px(context, 37);
				midRadius=DimensionPixelUtil.dip2px(context, 30);
				maxGap=DimensionPixelUtil.dip2px(context, 7);
				midGap=DimensionPixelUtil.dip2px(context, 7);
				
			}else if(volume>56){
				maxRadius= DimensionPixelUtil.dip2px(context, 35);
				midRadius=DimensionPixelUtil.dip2px(context, 28);
				maxGap=DimensionPixelUtil.dip2px(context, 6);
				midGap=DimensionPixelUtil.dip2px(context, 6);
				
			}else if(volume>55){
				maxRadius= DimensionPixelUtil.dip2px(context, 34);
				midRadius=DimensionPixelUtil.dip2px(context, 27);
				maxGap=DimensionPixelUtil.dip2px(context, 5);
				midGap=DimensionPixelUtil.dip2px(context, 5);
				
			}else if(volume>50){
				maxRadius= DimensionPixelUtil.dip2px(context, 33);
				midRadius=DimensionPixelUtil.dip2px(context, 27);
				maxGap=DimensionPixelUtil.dip2px(context, 5);
				midGap=DimensionPixelUtil.dip2px(context, 5);
				
			}else if(volume>45){
				maxRadius= DimensionPixelUtil.dip2px(context, 32);
				midRadius=DimensionPixelUtil.dip2px(context, 25);
				maxGap=DimensionPixelUtil.dip2px(context, 4);
				midGap=DimensionPixelUtil.dip2px(context, 4);
				
			}else if(volume>40){
				maxRadius= DimensionPixelUtil.dip2px(context, 30);
				midRadius=DimensionPixelUtil.dip2px(context, 23);
				maxGap=DimensionPixelUtil.dip2px(context, 3);
				midGap=DimensionPixelUtil.dip2px(context, 3);
				
			}else{
				drawBase(canvas);
				return;
			}
			
			// The filled centre is drawn first, 7 dp inside the middle ring, then the two rings on
			// top of it.
			canvas.drawCircle(width/2, height/2, midRadius+midGap-DimensionPixelUtil.dip2px(context, 7), centerPaint);
			canvas.drawCircle(width/2, height/2, midGap+midRadius, outerRingPaint);
			canvas.drawCircle(width/2, height/2, maxGap+maxRadius, midRingPaint);
		}else{
			drawBase(canvas);

		}
	}

	private void drawBase(Canvas canvas){

		// Centred on the size given to setSize.
		canvas.drawCircle(width/2, height/2, baseRadius, baseCirclePaint);
	}
}
