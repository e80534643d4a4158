/*
 * Shows a full-window feedback dialog on one of several layouts, built by static factories for
 * errors, warnings, confirmations, promos, a tracker pause and end-of-stage or end-of-route
 * summaries. Each factory sets private fields and then calls show(). onCreate runs at that point,
 * copies those fields into the layout's views and wires the buttons, so fields must be set before
 * show(). Button presses and cancellation reach FeedbackListener.onClick(dialog, cancelled,
 * accept), and the extra button reaches clickOnExtraButton. When the context is a finishing
 * Activity no dialog is built: the listener is called at once with a null dialog and the factory
 * returns null.
 */
package es.valridor.vojo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.model.TrackSection;
import es.valridor.vojo.model.TripStage;
import es.valridor.vojoapp.R;

public class FeedbackDialog extends Dialog implements DialogInterface.OnCancelListener {

	/**
	 * cancelled is true for back or outside dismissals and for most finishing-Activity shortcuts;
	 * accept is true only for the OK button or the ok() shortcut.
	 */
	public interface FeedbackListener {
		public void onClick(FeedbackDialog dialog, boolean cancelled, boolean accept);

		public void clickOnExtraButton(FeedbackDialog dialog);
	};

	/**
	 * Lets callers implement only onClick, with extra-button presses ignored.
	 */
	public static abstract class FeedbackListenerAdapter implements FeedbackListener {

		@Override
		public void clickOnExtraButton(FeedbackDialog dialog) {
			// Do nothing
		}

	};

	/**
	 * When false the OK button notifies the listener but leaves the dialog open; offer() sets
	 * this.
	 */
	private boolean buttonsCancel = true;
	private int layout;
	private int imageResource, colorResource;
	/**
	 * Each text is shown only when non-empty; the title is tinted by colorResource when that is
	 * set.
	 */
	public String title, subtitle = null, footer;
	/**
	 * Resource ids, with 0 meaning no button text; the cancel id is set to a drawable by offer()
	 * and is applied as an image when the cancel view is an ImageView.
	 */
	private int buttonOKText, buttonKOText;
	private FeedbackListener listener;
	/**
	 * Applied only when isTransparent is false.
	 */
	private int backgroundResource = R.color.black;
	private int buttonOKBackgroundResource = R.drawable.bg_button_toolbar, buttonKOBackgroundResource,
			buttonExtraBackgroundResource;
	private boolean isTransparent = true;
	/**
	 * Static layouts keep their own texts and images: onCreate skips filling them, and the cancel
	 * button stays wired even without cancel text.
	 */
	private boolean isStatic = false;

	/**
	 * Constructors are private, so instances come only from the factories below.
	 */
	private FeedbackDialog(Context context) {
		this(context, R.layout.activity_feedback);
	}

	private FeedbackDialog(Context context, int layout) {
		super(context);
		this.layout = layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(layout);
		// Fills the whole window so the layout acts as a full-screen overlay.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setTitle("");

		if (isTransparent) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		} else {
			// A non-transparent dialog paints its background into the feedback_background view, as
			// an image if it is an ImageView.
			View bgView = findViewById(R.id.feedback_background);
			if (bgView instanceof ImageView) {
				((ImageView) bgView).setImageResource(backgroundResource);
			} else {
				bgView.setBackgroundResource(backgroundResource);
			}
		}

		if (!isStatic) {
			if (imageResource != 0) {
				ImageView iv = (ImageView) findViewById(R.id.feedback_icon);
				if (iv != null) {
					iv.setImageResource(imageResource);
				}
			}
			if (!TextUtils.isEmpty(title)) {
				TextView tv = (TextView) findViewById(R.id.feedback_title);
				if (tv != null) {
					tv.setText(title);
					if (colorResource != 0) {
						tv.setTextColor(getContext().getResources().getColor(colorResource));
					}
				}
			}
			if (!TextUtils.isEmpty(subtitle)) {
				TextView tv = (TextView) findViewById(R.id.feedback_subtitle);
				if (tv != null) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(subtitle);
				}
			}
			if (!TextUtils.isEmpty(footer)) {
				TextView tv = (TextView) findViewById(R.id.feedback_footer);
				if (tv != null) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(footer);
				}
			}

			// Failures setting the OK text or background are swallowed so the dialog still
			// appears.
			if (buttonOKText != 0) {
				View v = findViewById(R.id.feedback_button);
				if (v != null && v instanceof TextView) {
					try {
						((TextView) v).setText(buttonOKText);
					} catch (Exception e) {
					}
				}
				if (v != null && buttonOKBackgroundResource != 0) {
					try {
						v.setBackgroundResource(buttonOKBackgroundResource);
					} catch (Exception e) {
					}
				}
			}
			if (buttonKOText != 0) {
				View v = findViewById(R.id.feedback_button_cancel);
				// A TextView takes the id as text, an ImageView as a drawable.
				if (v != null) {
					if (v instanceof TextView) {
						((TextView) v).setText(buttonKOText);
					} else if (v instanceof ImageView) {
						((ImageView) v).setImageResource(buttonKOText);
					}
					if (v != null && buttonKOBackgroundResource != 0) {
						v.setBackgroundResource(buttonKOBackgroundResource);
					}
				}
			}
		}

		// Runs after the views are filled so the cancel setting and static flag are already known.
		setupButtons();
		setOnCancelListener(this);
	}

	/**
	 * OK reports (false, true) and dismisses only if buttonsCancel is set; cancel reports (false,
	 * false) and always dismisses; the extra button only notifies and leaves the dialog open.
	 */
	private void setupButtons() {
		View tvOk = findViewById(R.id.feedback_button);
		if (tvOk != null) {
			tvOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(FeedbackDialog.this, false, true);
					}
					if (buttonsCancel) {
						dismiss();
					}
				}
			});
		}

		View tvCancel = findViewById(R.id.feedback_button_cancel);
		if (tvCancel != null) {
			// With no cancel text, a non-static dialog hides its cancel view; static layouts keep
			// it.
			if (buttonKOText == 0 && !isStatic) {
				tvCancel.setVisibility(View.GONE);
			} else {
				tvCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onClick(FeedbackDialog.this, false, false);
						}
						dismiss();
					}
				});
			}
		}

		View tvExtra = findViewById(R.id.feedback_extra_button);
		if (tvExtra != null) {
			if (buttonExtraBackgroundResource != 0) {
				tvExtra.setBackgroundResource(buttonExtraBackgroundResource);
			}
			tvExtra.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.clickOnExtraButton(FeedbackDialog.this);
					}
				}
			});
		}

	}

	/**
	 * Sets an image on any ImageView in the dialog by id; other view types are ignored.
	 */
	public void setImageResource(int view, int resource) {
		View v = findViewById(view);
		if (v != null && v instanceof ImageView) {
			((ImageView) v).setImageResource(resource);
		}
	}

	/**
	 * Unlike the other factories, a failing show() is caught and turned into a null return.
	 */
	public static FeedbackDialog error(Context c, String message, int button, int buttonCancel,
			FeedbackListener listener) {
		FeedbackDialog d = null;
		// No dialog is shown for a finishing Activity and the listener hears of a cancellation at
		// once, so it must not be null on this path.
		if (c instanceof Activity && ((Activity) c).isFinishing()) {
			listener.onClick(null, true, false);
		} else {
			d = new FeedbackDialog(c);

			d.imageResource = R.drawable.feedback_error;
			d.title = message;
			d.colorResource = R.color.feedback_color_error;
			d.buttonOKText = button;
			d.buttonKOText = buttonCancel;
			d.listener = listener;

			try {
				d.show();
			} catch (Exception e) {
				d = null;
			}
		}
		return d;
	}

	public static FeedbackDialog error(Context c, int message, int button, int buttonCancel,
			FeedbackListener listener) {
		return error(c, c.getString(message), button, buttonCancel, listener);
	}

	/**
	 * 0 for the cancel text hides the cancel button.
	 */
	public static FeedbackDialog error(Context c, int message, int button, FeedbackListener listener) {
		return error(c, message, button, 0, listener);
	}

	public static FeedbackDialog warning(Context c, String message, int button, FeedbackListener listener) {
		FeedbackDialog d = null;
		if (c instanceof Activity && ((Activity) c).isFinishing()) {
			listener.onClick(null, true, false);
		} else {
			d = new FeedbackDialog(c);

			d.imageResource = R.drawable.feedback_alert;
			d.title = message;
			d.colorResource = R.color.feedback_color_warning;
			d.buttonOKText = button;
			d.listener = listener;

			d.show();
		}
		return d;
	}

	public static FeedbackDialog warning(Context c, int message, int button, FeedbackListener listener) {
		return warning(c, c.getString(message), button, listener);
	}

	/**
	 * Reports acceptance rather than cancellation when the Activity is finishing.
	 */
	public static FeedbackDialog ok(Context c, int message, int button, FeedbackListener listener) {
		FeedbackDialog d = null;
		if (c instanceof Activity && ((Activity) c).isFinishing()) {
			listener.onClick(null, false, true);
		} else {
			d = new FeedbackDialog(c);

			d.imageResource = R.drawable.feedback_valid;
			d.title = c.getString(message);
			d.colorResource = R.color.feedback_color_ok;
			d.buttonOKText = button;
			d.listener = listener;

			d.show();
		}
		return d;
	}

	public static FeedbackDialog black(Context c, int iconResource, int titleResource, int subtitleResource,
			int buttonOkResource, FeedbackListener listener) {
		return black(c, iconResource, titleResource, subtitleResource, buttonOkResource, 0, listener);
	}

	public static FeedbackDialog black(Context c, int iconResource, int titleResource, int subtitleResource,
			int buttonOkResource, int buttonKoResource, FeedbackListener listener) {
		FeedbackDialog d = null;
		if (c instanceof Activity && ((Activity) c).isFinishing()) {
			listener.onClick(null, true, false);
		} else {
			d = new FeedbackDialog(c, R.layout.activity_feedback_black);

			d.imageResource = iconResource;
			d.title = c.getString(titleResource);
			// 0 becomes an empty subtitle, which onCreate leaves unset.
			d.subtitle = subtitleResource == 0 ? "" : c.getString(subtitleResource);
			d.buttonOKText = buttonOkResource;
			d.buttonKOText = buttonKoResource;
			d.listener = listener;

			d.show();
		}
		return d;
	}

	/**
	 * Uses a static layout: no text is filled in, and only the buttons are wired.
	 */
	public static FeedbackDialog pauseTracker(Context c, FeedbackListener listener) {
		FeedbackDialog d = null;
		if (c instanceof Activity && ((Activity) c).isFinishing()) {
			listener.onClick(null, true, false);
		} else {
			d = new FeedbackDialog(c, R.layout.splash_stop_tracking);
			d.listener = listener;
			d.isStatic = true;
			d.show();
		}
		return d;
	}

	/**
	 * The background, extra-button style and cancel icon depend on whether promo.isPromo() is
	 * true.
	 */
	public static FeedbackDialog offer(Context c, String place, Promo promo, FeedbackListener listener) {
		FeedbackDialog d = null;
		if (c instanceof Activity && ((Activity) c).isFinishing()) {
			listener.onClick(null, true, false);
		} else {
			d = new FeedbackDialog(c, R.layout.splash_promo);

			d.isTransparent = false;
			d.listener = listener;
			// The OK button reports to the listener but keeps the dialog open.
			d.buttonsCancel = false;

			d.title = place;
			d.subtitle = c.getString(R.string.feedback_stage_offer_subtitle, promo.title);
			d.footer = c.getString(R.string.feedback_stage_offer_date, VojoUtil.simpleDay(promo.checkin),
					VojoUtil.simpleHour(promo.checkin));

			// A drawable id here, so it only displays if the layout's cancel view is an ImageView.
			d.buttonKOText = promo.isPromo() ? R.drawable.ab_remove_promo : R.drawable.ab_remove_offer;

			d.backgroundResource = promo.isPromo() ? R.drawable.feedback_promo : R.drawable.feedback_offer;
			d.buttonExtraBackgroundResource = promo.isPromo() ? R.drawable.bg_button_solid_promo
					: R.drawable.bg_button_solid_offer;

			d.show();
		}
		return d;
	}

	public static FeedbackDialog endStage(Context c, long distance, long time, double maxspeed,
			FeedbackListener listener) {
		FeedbackDialog d = null;
		if (c instanceof Activity && ((Activity) c).isFinishing()) {
			listener.onClick(null, true, false);
		} else {
			d = new FeedbackDialog(c, R.layout.splash_stage_end);
			d.listener = listener;

			// Converts milliseconds to hours and minutes: 5,400,000 ms is 90 minutes, giving 1 h
			// 30 min.
			long minutes = time / 60000;
			long hours = minutes / 60;
			minutes = minutes % 60;
			d.title = c.getString(R.string.feedback_stage_end_title2, VojoUtil.toKilometers(distance), hours, minutes);
			d.subtitle = c.getString(R.string.feedback_stage_end_subtitle1, VojoUtil.toOneDecimal(maxspeed));

			d.footer = c.getString(R.string.feedback_stage_end_subtitle2, VojoUtil.toOneDecimal(TrackSection.toKmh(
					distance, time)));

			// Shows a continue button in the cancel slot, which reports (false, false).
			d.buttonKOText = R.string.btn_continue;

			d.show();
		}
		return d;
	}

	public static FeedbackDialog endRoute(Context c, String tripId, FeedbackListener listener) {
		FeedbackDialog d = null;
		if (c instanceof Activity && ((Activity) c).isFinishing()) {
			listener.onClick(null, true, false);
		} else {
			d = new FeedbackDialog(c, R.layout.splash_route_end);
			d.listener = listener;

			// Sums time and distance over the trip's stages in list order; stages without a track
			// section add nothing.
			String first = "", last = "";
			// Time starts at 1 ms, so a trip with no sections still passes a nonzero time to the
			// speed formula.
			long distance = 0, time = 1;
			for (TripStage ts : TripStage.listByTripId(tripId)) {
				if (TextUtils.isEmpty(first))
					first = ts.stageName;
				last = ts.stageName;

				TrackSection sect = TrackSection.findByTripAndStageId(tripId, ts.stageId);
				if (sect != null) {
					time += sect.time;
					distance += sect.distance;
				}
			}

			String[] array;
			// Keeps the part before the first dash of the first stage name and after the last dash
			// of the last one, so stages "A - B" and "B - C" give A and C.
			if (!TextUtils.isEmpty(first) && (array = first.split("-")) != null && array.length > 0) {
				first = array[0].trim();
			}
			if (!TextUtils.isEmpty(last) && (array = last.split("-")) != null && array.length > 0) {
				last = array[array.length - 1].trim();
			}

			long minutes = time / 60000;
			long hours = minutes / 60;
			minutes = minutes % 60;
			d.title = c.getString(R.string.feedback_route_end_title2, VojoUtil.toKilometers(distance), hours, minutes);
			d.subtitle = c.getString(R.string.feedback_route_end_subtitle1, first, last);
			// The footer holds only the formatted average speed.
			d.footer = VojoUtil.toOneDecimal(TrackSection.toKmh(distance, time));

			d.buttonKOText = R.string.btn_continue;

			d.show();
		}
		return d;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (listener != null) {
			listener.onClick(this, true, false);
		}
		dismiss();
	}

}
