package es.valridor.vojo.ui.way.stage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import es.valridor.vojo.model.Stage;
import es.valridor.vojo.model.TripStage;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

public class RouteListTripAdapter extends ArrayAdapter<TripStage> {
    private LayoutInflater inflater;

    public RouteListTripAdapter(Context context) {
        super(context, R.layout.cell_stage);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TripStage ts = getItem(position);
        Stage s = ts.getStage();
        // The number comes from the row position each time the row is drawn, so position 0 shows
        // stage 1 and numbering follows the adapter order.
        s.nstage = position + 1;
        s.loadServerInfo();

        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.cell_stage, parent, false);
        }
        ImageView iv = (ImageView)rowView.findViewById(R.id.cell_stage_image);
        if (s.getImages().size() > 0) {
            iv.setImageDrawable(s.getImages().get(0).getDrawable(getContext()));
        } else {
            // The image is cleared explicitly so a recycled row does not keep the previous stage's
            // picture.
            iv.setImageDrawable(null);
        }
        ImageView status = (ImageView)rowView.findViewById(R.id.stage_status);
        // Every row sets its status icon visible.
        status.setVisibility(View.VISIBLE);
        if (ts.status == TripStage.STATUS_TODO) {
            status.setImageResource(R.drawable.stage_todo);
        } else if (ts.status == TripStage.STATUS_DONE) {
            status.setImageResource(R.drawable.stage_done);
        } else {
            status.setImageResource(VojoApp.trackData.isRunning() ? R.drawable.stage_play : R.drawable.stage_pause);
        }

        WayUIHelper.fillStageSummary(getContext(), rowView, s);
        return rowView;
    }
}
