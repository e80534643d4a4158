/*
 * Renders promos as list rows that mix the promo's own data (title, subtitle, picture) with data
 * from its point of interest, found by poiId through PointOfInterest.find. When the POI is not
 * found locally, or the promo has updated 0, getView starts a PoiRequest or a PromoRequest. On
 * success these call notifyDataSetChanged so the rows are drawn again with the new data. Each
 * getView also reports the drawn position to the ListViewAdapterListener. onClick opens the POI
 * detail screen for a view whose tag holds a poi id.
 */
package es.valridor.vojo.ui.promos;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.valridor.lib.location.TLocation;
import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.requests.PoiRequest;
import es.valridor.vojo.requests.PromoRequest;
import es.valridor.vojo.ui.poi.PoiDetailActivity;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.List;

public class PromoItemAdapter extends ArrayAdapter<Promo> implements View.OnClickListener {

    private LayoutInflater inflater;
    private ListViewAdapterListener listener;

    public PromoItemAdapter(Context context, ListViewAdapterListener listener) {
        super(context, R.layout.cell_promo_item);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public View getView(int pos, View convView, ViewGroup parent) {
        // Called before the row is bound. The listener may add items to this adapter while it
        // draws: PromosListFragment reads more promos from the database here.
        if(listener != null)
            listener.getView(pos);

        // Recuperamos el objeto promo de la lista
        // requerimos el server si la promo no esta actualizada
        // esto se realizara cada 15 segundos
        Promo item = getItem(pos);
        final PointOfInterest poi = PointOfInterest.find(item.poiId);

        // Throttle for promos with updated 0, at most one request per promo every 15000 ms. For
        // example, a request at 0 ms means a redraw at 10000 ms skips it and one at 16000 ms sends
        // again. The time is kept on the Promo, not on the row, so it holds across recycled views.
        if(item.updated == 0) {
            long now = System.currentTimeMillis();
            if(now - item.lastRequestTime > 15000) {
                requestPromo(item);
                item.lastRequestTime = now;
            }
        }

        // Sent on every draw while the POI is not found locally. Until it arrives, the title,
        // subtitle, rating and comment fields show placeholders.
        if(poi == null)
            requestPoi(item);

        // Cargamos en el adaptador el layout corresponiente
        if(convView == null)
            convView = inflater.inflate(R.layout.cell_promo_item, parent, false);

        // Ocultamos el icono de la celda dejando su ancho a cero
        ImageView iconToDelete = (ImageView)convView.findViewById(R.id.cell_image);
        // A width of zero hides the icon and frees its space. requestLayout is needed because
        // changing the LayoutParams alone does not measure the row again.
        iconToDelete.getLayoutParams().width = 0;
        iconToDelete.requestLayout();

        ImageView iconOffer = (ImageView)convView.findViewById(R.id.cell_offer);
        if(iconOffer != null)
            iconOffer.setVisibility(View.GONE);

        ImageView image = (ImageView)convView.findViewById(R.id.offer_image);
        // The null checks let this adapter bind layouts that lack some of these views.
        if(image != null) {
            String pic = item.getPictureURL();
            // An empty or null picture URL shows the bg_offer drawable directly. Otherwise the
            // same drawable is the placeholder while Picasso loads the picture.
            if(!TextUtils.isEmpty(pic)) {
                image.setVisibility(View.VISIBLE);
                Picasso.with(getContext()).load(item.getPictureURL()).placeholder(R.drawable.bg_offer).into(image);
            } else
                image.setImageResource(R.drawable.bg_offer);
        }

        TextView date = (TextView)convView.findViewById(R.id.date);
        if(date != null)
            date.setText(item.getSubtitle(getContext()));

        TextView title = (TextView)convView.findViewById(R.id.cell_title);
        if(title != null)
            title.setText(poi == null ? getContext().getString(R.string.offer_title_unknown) : poi.name);

        TextView subtitle = (TextView)convView.findViewById(R.id.cell_subtitle);
        if(subtitle != null) {
            String tsub = "";
            if(poi != null) {
                Location l = VojoApp.getFixedLocation();
                if (TLocation.isValid(l))
                    poi.calculateDistance(l);

                poi.loadServerInfo();
                // A negative distance is treated as unknown, so only the category is shown.
                // Otherwise the poi_subtitle string formats the category with the distance passed
                // through VojoUtil.toKilometers.
                if (poi.getDistance() < 0)
                    tsub = poi.getCategoryName();
                else
                    tsub = convView.getContext().getString(R.string.poi_subtitle, poi.getCategoryName(), VojoUtil.toKilometers(poi.getDistance()));
            }
            subtitle.setText(tsub);
        }

        TextView rating = (TextView)convView.findViewById(R.id.cell_likes);
        if(rating != null)
            rating.setText(poi == null ? "?" : poi.getRatting());

        TextView comments = (TextView)convView.findViewById(R.id.cell_comments);
        if(comments != null)
            comments.setText(poi == null ? "?" : Long.toString(poi.ncomments));

        TextView otitle = (TextView)convView.findViewById(R.id.offer_title);
        if(otitle != null)
            otitle.setText(item.title);

        TextView osubtitle = (TextView)convView.findViewById(R.id.offer_subtitle);
        if(osubtitle != null)
            osubtitle.setText(item.getSubtitle(getContext()));

        return convView;
    }

    /*
     * Request to server information about the promo
     */
    private void requestPromo(Promo promo) {
        PromoRequest req = new PromoRequest(getContext(), promo) {
            @Override
            protected void onPromoRequest(Promo promo) {
                // A refreshed promo redraws the whole list, which also runs the throttle check
                // again for every visible row.
                PromoItemAdapter.this.notifyDataSetChanged();
            }

            @Override
            protected void onFailedRequest(RequestResult result) {
            }
        };
        req.execute(false);
    }

    /*
     * Simple request that retrieves the information about the poi
     */
    private void requestPoi(Promo promo) {
        PoiRequest request = new PoiRequest(getContext(), promo.poiId) {
            @Override
            protected void onFailedPoiRequest(RequestResult result) {
            }

            @Override
            protected void onPoiRequest(PointOfInterest poi, List<Promo> promos) {
                // A reply without a POI leaves the list as it is. Failures are ignored too, so the
                // next draw of that row sends a new request.
                if(poi != null) {
                    // Pedimos al adapter del listview que se actualice
                    PromoItemAdapter.this.notifyDataSetChanged();
                }
            }
        };
        request.execute(false);
    }

    @Override
    public void onClick(View v) {
        // The view's tag must be a String poi id or null. A null tag does nothing.
        String poiId = (String)v.getTag();
        if(poiId != null)
            PoiDetailActivity.openActivity(getContext(), poiId);
    }

}
