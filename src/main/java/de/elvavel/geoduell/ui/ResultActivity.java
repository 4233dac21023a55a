/*
 * Shows a game's result as a flippable card, with the result map in front and the score statistics
 * behind. Once login setup runs, it flashes a win, draw or lose banner. Every touch first passes
 * through dispatchTouchEvent, which records in dispatchTouch whether the touch lies in the bottom
 * strip of the screen. onFling flips the card only while that flag is set, so swipes higher up
 * still reach the map.
 */
package de.elvavel.geoduell.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.ResultType;

import java.util.UUID;

public class ResultActivity extends AbstractFlipFragmentActivity<ResultMapFragment, ResultStatisticsFragment> {

	private boolean dispatchTouch;

	public ResultActivity() {
		super(true, false, true);
	}

	@Override
	public ResultMapFragment createFrontFragment() {
		return new ResultMapFragment();
	}

	@Override
	public ResultStatisticsFragment createBackFragment() {
		return new ResultStatisticsFragment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_game_result);
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	// Touch-Events im unteren Bereich des Bildschirms gehen zuerst an den 
	// GestureDetector, damit die GoogleMaps Fragmente das Wischen zum 
	// Umdrehen nicht abfangen. 
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Display display = this.getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		
		// This is the touch's y divided by the display height. On a 1920 px tall display, y = 1700
		// gives about 0.885 and counts as the bottom strip, while y = 1600 gives about 0.833 and
		// does not.
		this.dispatchTouch = (ev.getY() / displaySize.y) > 0.85;
		
		// A touch is held back from the views only when the detector consumes it; everything else
		// is dispatched normally.
		if (this.dispatchTouch && this.gestureDetector.onTouchEvent(ev)) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}
	
	@Override
	protected void initIfLogin() throws Exception {
		super.initIfLogin();
		
		// If the gamePlayerId extra is missing or malformed, UUID.fromString throws, and the
		// exception leaves this method.
		UUID gamePlayerId = UUID.fromString(getIntent().getStringExtra("gamePlayerId"));
		
		GamePlayerEntity gamePlayer = this.gameService.db.gamePlayerDao.queryForId(gamePlayerId);
		
		// No banner appears while the player has no result type. Any type other than WIN or DRAW
		// shows the lose text.
		if (gamePlayer.getResultType() != null) { 
			final TextView resultBanner = (TextView) this.findViewById(R.id.resultBanner);
			
			String resultBannerText;
			if (ResultType.WIN.equals(gamePlayer.getResultType())) {
				resultBannerText = this.getString(R.string.label_win);
			} else if (ResultType.DRAW.equals(gamePlayer.getResultType())) {
				resultBannerText = this.getString(R.string.label_draw);
			} else {
				resultBannerText = this.getString(R.string.label_lose);
			}
			
			resultBanner.setText(resultBannerText.toUpperCase());
			
			Animation fadeInOut = AnimationUtils.loadAnimation(this, R.anim.fade_in_out);
			fadeInOut.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					resultBanner.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					resultBanner.setVisibility(View.VISIBLE);
				}
			});
			// With START_ON_FIRST_FRAME, the attached animation runs from the next drawn frame.
			// Its listener shows the banner when it starts and removes it from the layout when it
			// ends.
			resultBanner.setAnimation(fadeInOut);			
			fadeInOut.setStartTime(Animation.START_ON_FIRST_FRAME);
		}
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (this.dispatchTouch) {
			float maxMovementY = 40;
			float minVelocityX = 100;
			float absMovementY = Math.abs(e1.getY() - e2.getY());
			float absVelocityX = Math.abs(velocityX);
			
			// A fling counts as a horizontal swipe when the vertical drift is at most 40 px and
			// the sideways speed is at least 100 px/s. For example, a 20 px drift at velocityX
			// -350 flips with false, but at velocityX 80 it is ignored.
			if (absMovementY <= maxMovementY && absVelocityX >= minVelocityX) {
				this.flipCard(velocityX > 0);
				
				return true;
			}
		}
		
		return false;
	}

}
