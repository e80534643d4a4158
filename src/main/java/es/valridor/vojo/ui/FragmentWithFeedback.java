package es.valridor.vojo.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.vojo.VojoFragment;
import es.valridor.vojoapp.R;

/**
 * Abstract Fragment to help with the fragment that it has to show a feedback.
 */
public abstract class FragmentWithFeedback extends VojoFragment {

	private TextView feedbackTitle;
	protected View contentView;
	private View feedbackView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Reload the view according with the visibilty
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Both views are dereferenced here, so init() must have run before the first resume. The
		// flag is recomputed on every resume, so the choice between content and feedback follows
		// the current state each time the fragment returns.
		boolean mostrarFeedback = checkFeedbackVisibility(feedbackTitle);
		contentView.setVisibility(mostrarFeedback ? View.GONE : View.VISIBLE);
		feedbackView.setVisibility(mostrarFeedback ? View.VISIBLE : View.GONE);

	}

	/**
	 * Method that need to be check for show the feedback
	 */
	protected abstract boolean checkFeedbackVisibility(TextView feedbackTitle);

	/**
	 * Find on the view the content and the feedback
	 */
	protected void init(View view) {
		// Call from the subclass once its layout exists; either id may be missing, but onResume
		// needs both views.
		this.feedbackView = view.findViewById(R.id.fragment_feedback);
		this.contentView = view.findViewById(R.id.fragment_content);
		createFeedbackView();
	}

	/**
	 * Set up the feedback view
	 */
	private void createFeedbackView() {
		// Without a feedback view nothing is set up and feedbackTitle stays null, which is what
		// checkFeedbackVisibility then receives.
		if (feedbackView != null) {
			int padding = getResources().getDimensionPixelOffset(R.dimen.activity_margin);
			feedbackView.setPadding(padding, padding, padding, padding);
			
			// Paint the background on the inner background view when there is one
			View feedbackBackgroundView = feedbackView.findViewById(R.id.feedback_background);
			if (feedbackBackgroundView != null) {
				feedbackBackgroundView.setBackgroundResource(R.color.black);
			} else {
				feedbackView.setBackgroundResource(R.color.black);
			}
			
			ImageView iv = (ImageView) feedbackView.findViewById(R.id.feedback_icon);
			iv.setImageResource(R.drawable.feedback_alert);

			// Kept so subclasses can change the default warning text in checkFeedbackVisibility.
			this.feedbackTitle = (TextView) feedbackView.findViewById(R.id.feedback_title);
			feedbackTitle.setText(R.string.alert_warning_no_route_found);
			feedbackTitle.setTextColor(getResources().getColor(R.color.feedback_color_warning));

			Button feedbackButton = (Button) feedbackView.findViewById(R.id.feedback_button);
			feedbackButton.setText(R.string.btn_continue);
			feedbackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickOnFeedback();
				}
			});
		}
	}

	/**
	 * Method that need to be implemente and do something when click on the feedback
	 */
	protected abstract void clickOnFeedback();

}
