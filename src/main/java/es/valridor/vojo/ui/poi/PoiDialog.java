/*
 * A small dialog previews one point of interest with its name, category icon and distance, and
 * opens the full detail screen when tapped. setPoi has to be called before the dialog is first
 * shown, because onCreate reads the poi to fill its views.
 */
package es.valridor.vojo.ui.poi;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojoapp.R;

public class PoiDialog extends Dialog
{	
	private ImageView image;
	private Activity activity;
	private PointOfInterest poi;
	private TextView title;
	
	public PoiDialog(Activity activity) 
	{
		super(activity);
		this.activity = activity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Any failure while building the views is only printed, and the dialog is left with
		// whatever was set up before it.
		try
		{
			// The title feature has to be removed before setContentView, as Android requires.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setContentView(R.layout.dialog_map_poi);
			this.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); 
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			this.setTitle("");
	
			title = (TextView)findViewById(R.id.cell_title);
			title.setText("");
			((TextView)findViewById(R.id.cell_km)).setText(getContext().getString(R.string.km_with_param, VojoUtil.toKilometers(poi.getDistance())));
			image = (ImageView)findViewById(R.id.cell_image);
			if(poi!=null)
				image.setImageResource(poi.getCategoryResource(true));
			
			View action = findViewById(android.R.id.content);
			action.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) 
				{
					clickOnAction(v);
				}
			});
	
			setUserName(poi.name);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	

	private void setUserName(String name)
	{
		title.setText(name);
	}
	
	
	
	private void clickOnAction(View v)
	{		
		// Without a poi the tap does nothing and the dialog stays open.
		if(poi!=null)	
		{
			PoiDetailActivity.openActivity(activity, poi.id);	
			this.cancel();
		}
	}
	
	public void setPoi(PointOfInterest p)
	{
		this.poi = p;
	}
	
}
