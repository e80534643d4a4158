/*
 * Fills a stage summary view's number, name, rating, distance and transport icons from a Stage,
 * using the same ids and formats as the adapter rows but with no selection state.
 */
package es.valridor.vojo.ui.way.stage;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Stage;
import es.valridor.vojoapp.R;

public class WayUIHelper {
    /**
     * Fill a stage view
     *
     * @param ctx Context used to load string resources
     * @param v Root view
     * @param s Stage model object to show
     */
    public static void fillStageSummary(Context ctx, View v, Stage s) {
        ((TextView) v.findViewById(R.id.stage_order)).setText(String.format("%02d", s.nstage));

        TextView textName = (TextView) v.findViewById(R.id.stage_name);
        textName.setText(s.name);
        ((TextView) v.findViewById(R.id.stage_likes)).setText(s.getRatting());
        ((TextView) v.findViewById(R.id.stage_distance)).setText(ctx.getString(R.string.km_with_param, VojoUtil.toKilometers(s.distance)));

        // GONE rather than INVISIBLE, so absent transport icons take no space in the row.
        v.findViewById(R.id.stage_boat).setVisibility(s.byBoat ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.stage_plane).setVisibility(s.byPlane ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.stage_bus).setVisibility(s.byBus ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.stage_train).setVisibility(s.byTrain ? View.VISIBLE : View.GONE);
    }
}
