/*
 * Adapts a list of stages for the route list, with one extra spacer row in front. getCount adds
 * one and position 0 is a blank view of activity_margin height with its own view type, so spacer
 * and stage cells are recycled apart. A stage at backing index p - 1 is drawn at position p. Each
 * stage row loads server info, shows the stage's first image or a default, and fills the summary
 * through WayUIHelper.
 */
package es.valridor.vojo.ui.way.stage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import es.valridor.vojo.model.Stage;
import es.valridor.vojoapp.R;

public class RouteListAdapter extends ArrayAdapter<Stage> {
    private LayoutInflater inflater;

    public RouteListAdapter(Context context) {
        super(context, R.layout.cell_stage);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Because getItemViewType separates the two row kinds, a recycled convertView always has
        // the right kind for its position.
        if (convertView == null ) {
            if (position==0) {
                convertView = new View(getContext());
                int size = getContext().getResources().getDimensionPixelOffset(R.dimen.activity_margin);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    size);
                convertView.setLayoutParams(lp);
            } else {
                convertView = inflater.inflate(R.layout.cell_stage, parent, false);
            }
        }
        if (position==0) {
            //Spacer view
        } else {
            Stage s = getItem(position-1);
            s.loadServerInfo();
            ImageView iv = (ImageView)convertView.findViewById(R.id.cell_stage_image);


            // The image view's tag records whether it holds a bitmap set here: an empty string
            // after setImageBitmap, null after the default resource. The previous bitmap is
            // recycled before a new one is set only when the tag is non-null, so the default
            // drawable is never recycled.
            if (s.getImages().size() > 0) {
                Bitmap bitmap = s.getImages().get(0).getBitmap(getContext());
                if (bitmap==null) {
                    iv.setTag(null);
                    iv.setImageResource(R.drawable.default_poi_image);
                } else {
                    if (iv.getTag()!=null) {
                        Drawable drawable = iv.getDrawable();
                        if (drawable!=null && drawable instanceof BitmapDrawable) {
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                            bitmapDrawable.getBitmap().recycle();
                        }
                    }
                    iv.setTag("");
                    iv.setImageBitmap(bitmap);
                }
            } else {
                iv.setTag(null);
                iv.setImageResource(R.drawable.default_poi_image);
            }
            WayUIHelper.fillStageSummary(getContext(), convertView, s);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // One more than the stored stages, for the spacer. getItem is not overridden, so callers
        // subtract one from a row position.
        return super.getCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
