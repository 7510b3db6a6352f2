/*
 * Draws an animated audio-style waveform: four sine curves under a parabolic envelope, colored by
 * a horizontal gradient that changes sharply at the playback progress, plus an optional short dot
 * animation at the progress point. Callers set amplitude, progress, pause and palette, and onDraw
 * reads them. Each onDraw advances phase by phaseSpeed and calls invalidate again, so drawing
 * repeats every frame until the view is paused with no dot animation running. startDotAnimation
 * fixes the dot's horizontal position from progress, the dot's height is sampled from the first
 * curve while drawing, and getProPoints returns both.
 */
package com.telnevia.talk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.talk51.afast.log.Logger;
import com.talk51.afast.utils.DimensionPixelUtil;

/**
 * @tag 音频波形播放
 * 
 */
public class WaveformView extends View {
	/************ Global Values Start************/
	private int dotX, dotY;
	private int pixelStep = 2; // 绘制间隔
	private int waveCount = 4; // 波形数量

	private float startProgress;
	private float primaryStrokeWidth = 5.f;
	private float secondaryStrokeWidth = 2.5f;
	private float amplitude = DEFAULT_AMPLITUDE; // 振幅
	/**
	 * With this value the sine argument rises by about 10.74 radians across the full width,
	 * roughly 1.7 cycles.
	 */
	private float frequency = 0.1875f; // 图形的周期（相当于一个正弦波形跳多少个弧度）
	private float phaseSpeed = -0.1875f;
	private float phase = phaseSpeed;
	private float progress = 0; // [0 .. 1]
	private static final float DEFAULT_AMPLITUDE = 0.0575f;
	private int colors[] = new int[] { 0xFFFECC84, 0xFFFE8200, 0xFFB2B6BA, 0xFFE3E3E3 }; //画笔色值
	private int innerColors[] = new int[] { 0xFF222222, 0xFFFE8200, 0xFF5B5B5B, 0xFF272727 }; //画笔色值
	private boolean paused = false; //绘制波浪状态
	/************ Global Values End************/

	private Paint primaryWavePaint; //先行绘制画笔
	private Paint secondaryWavePaint; //将行绘制画笔
	private Paint dotFillPaint; //园点填充画笔
	private Paint dotStrokePaint; //园点线画笔
	private Path wavePath;  // 根据正弦函数 得到绘制点连成的线
	private Context context;
	
	/**
	 * The palette flag. lastSwitched holds the value the current shader was built for, and a
	 * mismatch makes updateGradient build a new one.
	 */
	private boolean switched = true;
	private boolean lastSwitched = false;
	/**
	 * 定制View构造器
	 * @param context
	 * @param attrs
	 */
	public WaveformView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initPaints(context);
	}

	public WaveformView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	public WaveformView(Context context) {
		this(context, null);
		initPaints(context);
	}

	/**
	 * 初始化绘图画笔Paint
	 * @param context
	 */
	private void initPaints(final Context context) {
		this.context = context;

		primaryStrokeWidth = DimensionPixelUtil.dip2px( context,5f);
		secondaryStrokeWidth = DimensionPixelUtil.dip2px( context,5f);

		primaryWavePaint = new Paint();
		primaryWavePaint.setStrokeWidth(primaryStrokeWidth);
		primaryWavePaint.setAntiAlias(true);
		primaryWavePaint.setStyle(Paint.Style.STROKE);

		secondaryWavePaint = new Paint();
		secondaryWavePaint.setStrokeWidth(secondaryStrokeWidth);
		secondaryWavePaint.setAntiAlias(true);
		secondaryWavePaint.setStyle(Paint.Style.STROKE);
		
		wavePath = new Path();

		dotFillPaint = new Paint();
		dotFillPaint.setStrokeWidth(primaryStrokeWidth + DimensionPixelUtil.dip2px( context,2f));
		dotFillPaint.setAntiAlias(true);
		dotFillPaint.setColor(0xFFFE8200);
		dotFillPaint.setStyle(Paint.Style.FILL);

		dotStrokePaint = new Paint();
		dotStrokePaint.setStrokeWidth(DimensionPixelUtil.dip2px( context,1f));
		dotStrokePaint.setAntiAlias(true);
		dotStrokePaint.setColor(0xFFFE8200);
		dotStrokePaint.setStyle(Paint.Style.STROKE);
		
	}

	private void updateGradient() {
		if(switched != lastSwitched) {
			lastSwitched = switched;
			// The second and third stops sit at almost the same position, at progress, so the
			// color changes sharply there instead of blending.
			LinearGradient linearGradient = new LinearGradient(0, 0, getWidth(), 0, switched ? 
					colors : innerColors, 
					new float[] { 0, progress, progress - 0.001f, 1 },
					Shader.TileMode.CLAMP); //边缘处理
			primaryWavePaint.setShader(linearGradient);
			secondaryWavePaint.setShader(linearGradient);
		}
	}

	public void setAmplitude(float amplitude) {
		// Values above 0.3535 become 0, and anything below DEFAULT_AMPLITUDE is raised to it: 0.5
		// and 0.01 both give 0.0575, while 0.2 is kept.
		float ret = amplitude > 0.3535 ? 0 : amplitude;
		 if (ret < DEFAULT_AMPLITUDE)
			 ret = DEFAULT_AMPLITUDE;
		this.amplitude = ret;
	}

	public void setSwitch(boolean isPrimay){
		switched = isPrimay;
		invalidate();
	}

	public void setPause(boolean pause){
		paused = pause;
		invalidate();
	}

	public void setProgress(float progress, boolean toDispatch) {
		if (this.progress > 1) return;

		// Clamped to 0..1. lastSwitched is then set opposite to switched so the next draw rebuilds
		// the gradient with the new stop positions; without toDispatch, the new value shows only
		// at the next redraw.
		if (progress < 0) {
			progress = 0;
		} else if (progress > 1) {
			progress = 1;
		}
		this.progress = progress;
		
		lastSwitched = !switched;
		
		if (toDispatch) {
			invalidate();
		}
	}

	private long animStartTime = 0;
	public void startDotAnimation()
	{
		animStartTime = System.currentTimeMillis();
		// The dot position is fixed from progress at this moment; the stroke alpha is reset
		// because the ring stage of the animation lowers it to 127.
		startProgress = progress;
		dotStrokePaint.setAlpha(255);
		invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();

		this.updateGradient(); //设置渐变
		float wHeight = DimensionPixelUtil.dip2px( context,266f);
		float centY = wHeight;
		// Pausing flattens every curve to a straight line by zeroing the amplitude.
		float maxAmplitude = paused ? 0 : wHeight / 2.0f -14;
		float halfW = width / 2f;
		if(animStartTime!=0)
			dotX = (int)(width * startProgress);
		//设置当线条有多条时的路径点
		for (int i = 0; i < waveCount ; i++) {
			// Each curve is scaled from 1 - i/4: i = 0 gives 1.0, 1 gives 0.625, 2 gives 0.25 and
			// 3 gives -0.125, which flips the last curve.
			float fadeFactor = 1.f -  (float) i / waveCount;
			float amplitudeFactor = fadeFactor * 1.5f - 0.5f;
			// 绘制线的振幅
			float _amp = amplitude * amplitudeFactor;
			if(i == 1)
				secondaryWavePaint.setAlpha(127);
			else if(i == 2)
				secondaryWavePaint.setAlpha(76);
			else if(i == 3)
				secondaryWavePaint.setAlpha(38);
			else if(i == 4)
				secondaryWavePaint.setAlpha(20);
			 wavePath.reset(); //清除绘制点，防止重合
			for (int x = 0; x < width + pixelStep; x += pixelStep) { //按pixelStep 步长绘制点坐标值，连成的线
				// Parabolic envelope: 1 at the center and 0 at both edges, so every curve is
				// pinned at the ends.
				float scaling = (1f - (float) Math.pow(1f / halfW * (x - halfW), 2));
				float y = scaling * maxAmplitude * _amp //根据正弦函数计算预计绘制的点，连成的线
						* (float) Math.sin((180 * x * frequency / (width * Math.PI) + phase)) + centY ;
				// x moves in steps of 2, so matching dotX or dotX - 1 makes exactly one sample
				// hit. The dot takes the first curve's height there, with the same vertical shift
				// as the path.
				if(animStartTime!=0 && i == 0 && (dotX==x || dotX == x + 1)){
					dotY = (int) (y - (int)(centY/1.5));
					Logger.i("dg","mLastY >>> " +dotY);
				}
				if (x == 0) {
					// Every point is lifted by centY/1.5, which puts the centre line at about a
					// third of the 266 dp height.
					wavePath.moveTo(x, y - (int)(centY/1.5));
				} else {
					wavePath.lineTo(x, y - (int)(centY/1.5));
				}
			}
			if(i == 0)
				canvas.drawPath(wavePath, primaryWavePaint);
			else
				canvas.drawPath(wavePath, secondaryWavePaint);
		}

		int diff = 0;
		// 绘制动画
		if (animStartTime!=0) {
			// Elapsed time in 20 ms steps picks the dot's look. Steps 0-1 draw a filled dot; 2-3 a
			// ring with the filled dot; 4-5 an extra outer ring that falls through to the 2-3
			// drawing. Later steps draw a half-transparent ring that grows with time.
			diff = (int)(System.currentTimeMillis()  - animStartTime)/20;
			switch (diff) {
			case 0:
			case 1:
				canvas.drawCircle(dotX, dotY, DimensionPixelUtil.dip2px( context, 4f), dotFillPaint); //绘制园点-双园点
				break;
			case 4:
			case 5:
				canvas.drawCircle(dotX, dotY, DimensionPixelUtil.dip2px( context, 4f), dotStrokePaint);
				// 继续绘制内圈
			case 2:
			case 3:
				canvas.drawCircle(dotX, dotY, DimensionPixelUtil.dip2px( context, 3f), dotStrokePaint);
				canvas.drawCircle(dotX, dotY, DimensionPixelUtil.dip2px( context, 4f), dotFillPaint);
				break;
			default:
				// Ring size follows the step: step 10 gives int(4.35) = 4 dp for si and 6 dp for
				// the drawn ring.
				float si = DimensionPixelUtil.dip2px( context, (int)(1.f * diff / 2.3));
				float so = si * 1.8f / 1.2f;
				dotStrokePaint.setAlpha(127);
				canvas.drawCircle(dotX, dotY, so, dotStrokePaint);
				canvas.drawCircle(dotX, dotY, DimensionPixelUtil.dip2px( context, 3f), dotFillPaint);
			}
		}

		// Moving the phase on every frame is what makes the curves travel.
		phase += phaseSpeed;

		if(paused && animStartTime==0)
			;
		else
			invalidate();

		// After step 20, about 420 ms, the dot animation ends and the dot is no longer drawn.
		if(diff > 20)
			animStartTime = 0;
	}

	public int[] getProPoints() {
		return new int[]{dotX, dotY};
	}
}
