/*
 * Draws expanding, fading rings at the centre of the view. Each Wave animates a percent from 0 to
 * 1 over waveDuration ms. As it does, its radius grows linearly from centerRadius to maxRadius and
 * its alpha falls from 255 to 0. While running is true, a wave that passes
 * waveIntervalTime/waveDuration starts the next one, and finished waves remove themselves, so the
 * list holds a chain of overlapping rings.
 */
package phone.cleaner.cache.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Wave animation view
 */
public final class WaveView extends View {
	/**
	 * Radius in pixels at which every ring starts.
	 */
	private int centerRadius = 80;
	private int centerColor = Color.WHITE;
	private int maxRadius;
	private int waveDuration = 300;
	private int waveIntervalTime = 60;
	/**
	 * Start and end colours of each ring's gradient, with alpha in the top byte.
	 */
	private int startColor = 0x80ffffff;
	private int endColor = 0x40ffffff;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

	private boolean running;
	@NonNull private List<Wave> waves = new ArrayList<>();

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * maxRadius is only lowered to half the smaller side, never raised. It keeps a setter value
	 * that already fits, and stays 0 if never set.
	 */
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int radius = (int) (Math.min(w, h) / 2f);
		if (radius < maxRadius) {
			maxRadius = radius;
		}
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (Wave wave : this.waves) {
			this.paint.setAlpha(wave.getAlpha());
			// A new gradient is built per wave, running diagonally from the canvas origin to (2r,
			// 2r) for the ring's radius r.
			Shader shader = new LinearGradient(0f, 0f, wave.getRadius() * 2, wave.getRadius() * 2, new int[]{this.startColor, this.endColor}, (float[]) null, Shader.TileMode.CLAMP);
			this.paint.setShader(shader);
			canvas.drawCircle((float) (this.getWidth() / 2), (float) (this.getHeight() / 2), wave.getRadius(), this.paint);
		}
	}

	public final int getCenterColor() {
		return this.centerColor;
	}

	public final int getCenterRadius() {
		return this.centerRadius;
	}

	public final int getEndColor() {
		return this.endColor;
	}

	public final int getMaxRadius() {
		return this.maxRadius;
	}

	public final int getStartColor() {
		return this.startColor;
	}

	public final int getWaveDuration() {
		return this.waveDuration;
	}

	public final int getWaveIntervalTime() {
		return this.waveIntervalTime;
	}

	public final void setCenterColor(int centerColor) {
		this.centerColor = centerColor;
		this.paint.setColor(centerColor);
	}

	public final void setCenterRadius(int centerRadius) {
		this.centerRadius = centerRadius;
	}

	public final void setEndColor(int endColor) {
		this.endColor = endColor;
	}

	public final void setMaxRadius(int maxRadius) {
		this.maxRadius = maxRadius;
	}

	public final void setStartColor(int startColor) {
		this.startColor = startColor;
	}

	public final void setWaveDuration(int waveDuration) {
		this.waveDuration = waveDuration;
	}

	public final void setWaveIntervalTime(int waveIntervalTime) {
		this.waveIntervalTime = waveIntervalTime;
	}

	final class Wave {
		private float percent;
		private boolean hasSpawned;
		private final ObjectAnimator animator;

		public Wave() {
			super();
			// The animator reaches setPercent by reflection through the property name "percent",
			// which is why setPercent is marked @Keep.
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "percent", new float[]{0f, 1f});
			objectAnimator.setInterpolator(new LinearInterpolator());
			objectAnimator.setDuration((long) getWaveDuration());
			objectAnimator.start();
			// Removes the finished wave from the list while the view is running
			objectAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (WaveView.this.running) {
						WaveView.this.waves.remove(Wave.this);
					}
				}
			});
			this.animator = objectAnimator;
		}

		public final int getAlpha() {
			// Example: percent 0.25 gives alpha 191.
			return (int) (255 * (1 - percent));
		}

		public final float getRadius() {
			// Example: centerRadius 80, maxRadius 200 and percent 0.5 give radius 140.
			return getCenterRadius() + percent * (getMaxRadius() - getCenterRadius());
		}

		@Keep
		public final void setPercent(float percent) {
			this.percent = percent;

			// With the defaults, 60/300 = 0.2, so the next ring starts when this one is a fifth
			// done; hasSpawned limits this to one child per wave. With waveDuration 0 the ratio is
			// infinite, and no child spawns.
			if (WaveView.this.running && percent >= (float) WaveView.this.getWaveIntervalTime() / (float) WaveView.this.getWaveDuration() && !hasSpawned) {
				WaveView.this.waves.add(new Wave());
				this.hasSpawned = true;
			}

			// Asks for a redraw on every animation frame.
			WaveView.this.invalidate();
		}
	}
}
