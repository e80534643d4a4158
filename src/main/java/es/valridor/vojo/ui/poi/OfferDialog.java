/*
 * Shows a full-screen dialog for one promo at a point of interest, with its image, icon, title,
 * description and, for offers, a price block. setOffer must be called before the dialog is first
 * shown, because onCreate builds every view from promo and poi. When the promo has a check-in, the
 * action button opens an offer FeedbackDialog that can share text or save a screenshot; otherwise
 * it forwards the click to the listener given at construction.
 */
package es.valridor.vojo.ui.poi;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import es.valridor.lib.util.TCamera;
import es.valridor.lib.view.TView;
import es.valridor.vojo.VojoUIUtils;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.ui.FeedbackDialog;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.io.File;

public class OfferDialog  extends Dialog {
	
	private Promo promo;
	/**
	 * Receives action-button clicks only for promos without a check-in; it may be null.
	 */
	private View.OnClickListener listener;
	private PointOfInterest poi;
	
	public OfferDialog(Context context, View.OnClickListener l) {
		super(context);
		listener = l;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any Throwable during setup, including one from setOffer not having been called, is
		// printed and the dialog still shows.
		try{
			// Must precede setContentView, as Android requires window features to be requested
			// first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_offer);
			
			// Set after setContentView so the dialog fills the screen.
			getWindow().setLayout(
				WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.MATCH_PARENT);
			
			getWindow().setBackgroundDrawableResource(R.color.black);
			
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			setTitle("");
			
			setupOffer();
		}
		catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	private void setupOffer(){
		ImageView image = (ImageView)findViewById(R.id.offer_image);
		// With no URL the local drawable is shown; otherwise Picasso loads the URL and uses that
		// drawable as the placeholder.
		if(promo.getPictureURL()==null)
			image.setImageResource(promo.getImage());
		else
			Picasso.with(getContext()).load(promo.getPictureURL()).placeholder(promo.getImage()).into(image);
		
		((ImageView)findViewById(R.id.offer_icon)).setImageResource(promo.getColorIcon());
		
		TextView button = (TextView)findViewById(R.id.offer_action);
		button.setText(promo.hasCheckin() ? R.string.offer_action_seeit : R.string.offer_action_likeit);
		button.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if(promo.hasCheckin())
					FeedbackDialog.offer(getContext(), poi.name, promo, new FeedbackDialog.FeedbackListener() {
						public void onClick(FeedbackDialog dialog, boolean cancel, boolean ok) {
							// Shares only when confirmed without cancelling, using subject and
							// message strings built from the POI name, username and promo title.
							if(cancel==false && ok){
								String subject = getContext().getString(R.string.share_poi_offer_subject,poi.name);
								String message = getContext().getString(R.string.share_poi_offer,VojoApp.getUsername(), poi.name, promo.title);
								VojoUIUtils.share(getContext(), subject, message);
					        }
						}
						
						@Override
						public void clickOnExtraButton(FeedbackDialog dialog) {
							// Captures the feedback dialog's decor view as a PNG in a "VOJO"
							// folder and adds it to the gallery. A null file leaves the ",Error"
							// message for the toast.
							File file = TView.saveToExternalFolder(dialog.getWindow().getDecorView(), "VOJO", Bitmap.CompressFormat.PNG);
							String message = ",Error";
							if(file!=null){
								message = "Saved...";
								TCamera.galleryAddPic(getContext(), file);
							}
							Toast.makeText(
									getContext(), 
									message,
									Toast.LENGTH_SHORT).show();
						}
					});
				else if(listener!=null)
					listener.onClick(v);
			}
		});
		
		((TextView)findViewById(R.id.offer_title)).setText(promo.title);
		((TextView)findViewById(R.id.offer_action_description)).setText(getContext().getString(R.string.offer_description_likeit, poi.name));
		
		((TextView)findViewById(R.id.offer_subtitle)).setText(promo.getSubtitle(getContext()));
		((TextView)findViewById(R.id.offer_description)).setText(concatText(promo));		
		
		boolean hasPrice = false;
		// The price block appears only for TYPE_OFFER promos with a positive amount or price; the
		// final line hides it otherwise.
		if(promo.type==Promo.TYPE_OFFER && (promo.amount>0 || promo.price>0.0)){
			hasPrice = true;
			
			TextView tprice = (TextView)findViewById(R.id.offer_price);
			if(tprice!=null){
				tprice.setText(getContext().getString(R.string.euro_with_param, VojoUtil.toTwoDecimal(promo.price)));
				tprice.setPaintFlags(tprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			
			TextView tdiscount =(TextView)findViewById(R.id.offer_discount);
			if(tdiscount!=null)
				tdiscount.setText(getContext().getString(R.string.promo_discount_wiht_param, VojoUtil.toTwoDecimal(promo.discount)));
			
			// Subtracts the discount, taken as a percentage of the price, and rounds the result to
			// a whole number. A total of 0 hides the total field.
			double total = Math.round(promo.price-(promo.price*(promo.discount/100)));
			
			TextView ttotal = (TextView)findViewById(R.id.offer_total);
			if(ttotal!=null){
				ttotal.setVisibility(total>0 ? View.VISIBLE : View.GONE);
				ttotal.setText(getContext().getString(R.string.euro_with_param, (VojoUtil.toTwoDecimal(total))));
			}
			
			TextView tamount =(TextView)findViewById(R.id.offer_amount);
			if(tamount!=null)
				tamount.setText(getContext().getString(R.string.promo_amount_with_param,Integer.toString(promo.amount)));
		}
		
		findViewById(R.id.offer_price_layout).setVisibility(hasPrice ? View.VISIBLE : View.GONE);
		
	}

	/**
	 * Appends the promo text and, for offers, the conditions label, each followed by a blank line.
	 * Empty text on a non-offer yields "".
	 */
	public String concatText(Promo promo) {
		StringBuilder builder = new StringBuilder();
		if (!TextUtils.isEmpty(promo.text)) {
			builder
				.append(promo.text)
				.append("\n")
				.append("\n");
		}
		if(promo.type==Promo.TYPE_OFFER) {
			builder
				.append(getContext().getString(R.string.offer_label_conditions))
				.append("\n")
				.append("\n");
		}
		return builder.toString();
	}

	public void setOffer(PointOfInterest poi, Promo promo) {
		this.poi = poi;
		this.promo = promo;
	}
}
