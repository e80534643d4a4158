/*
 * Lists promos read from the local database ten at a time through Promo.listOffers, with
 * PromoListRequest refreshes from the server. Opening clears the promos badge and unread count,
 * reads the first page and asks the server. If nothing is local, a feedback panel with a retry
 * button replaces the list. The adapter reports each drawn position back here, and drawing the
 * last row reads the next page. When the database runs dry, wantToReload and morepromos decide
 * whether the server is asked again. Item clicks open the POI detail, fetching the POI first if it
 * is not local.
 */
package es.valridor.vojo.ui.promos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.valridor.lib.network.rest.RequestResult;
import es.valridor.vojo.VojoFragment;
import es.valridor.vojo.VojoPrefs;
import es.valridor.vojo.model.Message;
import es.valridor.vojo.model.PointOfInterest;
import es.valridor.vojo.model.Promo;
import es.valridor.vojo.requests.NoUserIdException;
import es.valridor.vojo.requests.PoiRequest;
import es.valridor.vojo.requests.PromoListRequest;
import es.valridor.vojo.ui.drawer.Draweritem;
import es.valridor.vojo.ui.messages.SendMessageActivity;
import es.valridor.vojo.ui.poi.PoiDetailActivity;
import es.valridor.vojoapp.R;
import es.valridor.vojoapp.VojoApp;

import java.util.Comparator;
import java.util.List;

public class PromosListFragment extends VojoFragment implements ListViewAdapterListener {

    private static final String  TAG = PromosListFragment.class.getSimpleName();

    /**
     * Keeps receiver registration paired. It is set on the first onResume and cleared in
     * onDestroy, so the receiver is registered and unregistered only once.
     */
    private boolean              broadcastRegistered = false;
    private MessageBroadcastReceiver broadcastReceiver;

    private ListView             listView;
    private PromoItemAdapter     adapter;

    private View                 feedbackView;
    private View                 contentView;

    /**
     * Whether the last server refresh returned any promos. It starts true so that the first empty
     * database read can reach the server.
     */
    private boolean morepromos = true;
    /**
     * Zero after a database read that found promos. After an empty read it is the adapter count
     * plus one, so it is positive even with an empty adapter (0 + 1 = 1). A positive value marks
     * that a server refresh should be followed by another read.
     */
    private int wantToReload = 0;

    public static Fragment instance(){
        return new PromosListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Created lazily because onDestroy sets it to null, so a fragment whose view is created
        // again gets a new receiver.
        if(broadcastReceiver == null)
            broadcastReceiver = new MessageBroadcastReceiver();
        View rootView = inflater.inflate(R.layout.list_promos, container, false);

        feedbackView = rootView.findViewById(R.id.feedback_background);
        contentView = rootView.findViewById(R.id.fragment_content);

        setupListView(contentView);

        // Leemos las promociones que tenemos en local
        // y pedimos al server que nos devuelva todas sus
        // promociones
        Draweritem.PROMOS.badge = 0;
        VojoPrefs.clearUnreadPromos(getContext());
        VojoApp.broadcastMenuChange(getContext());
        readDBPromos();
        // The flag is forwarded to execute. readDBPromos later passes true only while the adapter
        // is empty.
        requestPromos(true);

        // If the first read found nothing, the feedback panel replaces the list. readDBPromos
        // swaps them back once a read returns promos.
        if(adapter.getCount() == 0) {
            createWarningView(feedbackView);
            feedbackView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }

        setHasOptionsMenu(true);
        return rootView;
    }

    private void createWarningView(View parent) {
        // The padding and background go on the view passed in, which is the feedback panel itself.
        int padding = getResources().getDimensionPixelOffset(R.dimen.activity_margin);
        parent.setPadding(padding, padding, padding, padding);

        parent.findViewById(R.id.feedback_background).setBackgroundResource(R.color.bgcolor_light);

        ((ImageView) parent.findViewById(R.id.feedback_icon)).setImageResource(R.drawable.feedback_no_offers);

        TextView title = (TextView) parent.findViewById(R.id.feedback_title);
        title.setText(R.string.feedback_no_promos_title);
        title.setTextColor(getResources().getColor(R.color.feedback_color_disable));

        parent.findViewById(R.id.feedback_subtitle).setVisibility(View.GONE);

        Button button = (Button)parent.findViewById(R.id.feedback_button);
        button.setText(R.string.feedback_no_promos_btn);
        button.setBackgroundResource(R.drawable.bg_button_blue);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the panel is visible, readDBPromos also asks the server, so the retry both
                // reads the database and refreshes.
                readDBPromos();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!broadcastRegistered) {
            getActivity().registerReceiver(broadcastReceiver, Message.getBroadcastFilter());
            broadcastRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Desregistramos el broadcast de mensajes
        if(broadcastRegistered)
            getActivity().unregisterReceiver(broadcastReceiver);
        // Reset even if the receiver was never registered, so the flag always ends false.
        broadcastRegistered = false;
        broadcastReceiver = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setTitle(R.string.menu_promos);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_write_message:
                clickOnSendMessage();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected boolean reuse() {
        return true;
    }

    private void setupListView(View parent) {
        adapter = new PromoItemAdapter(parent.getContext(), this);
        listView = (ListView)parent.findViewById(R.id.promos_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                clickOnItem(v, position);
            }
        });

        // The guards keep a single blank header and a single blank footer around the list.
        // clickOnItem subtracts one from positions to account for the header.
        if (listView.getHeaderViewsCount() == 0)
			listView.addHeaderView(newHeaderLigth());

		if (listView.getFooterViewsCount() == 0)
			listView.addFooterView(newHeaderLigth());
		
		listView.setAdapter(adapter);
    }

    private void readDBPromos() {
        // Reads up to 10 offers with the current adapter count as the second argument, e.g.
        // listOffers(10, 20) once 20 rows are shown.
        List<Promo> promos = Promo.listOffers(10, adapter.getCount());
        for(Promo p : promos)
            addPromo(p);

        if(promos.size() == 0)
            wantToReload = adapter.getCount() + 1;
        else {
            wantToReload = 0;

            if(feedbackView.getVisibility() == View.VISIBLE) {
                feedbackView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            }
        }

        // Asks the server when the database ran dry and the last refresh was not empty, or
        // whenever the feedback panel still shows. The flag is true only when the adapter is
        // empty.
        if((morepromos && wantToReload > 0) || feedbackView.getVisibility() == View.VISIBLE)
            requestPromos(adapter.getCount() == 0 ? true : false);
    }

    private void requestPromos(boolean show){
        try {
		    PromoListRequest request = new PromoListRequest(getContext()) {
                @Override
                protected void onFailedPromosRefresh(RequestResult result) {
                    Log.e(TAG, "HTTP Response is error: " + (result == null ? "not connected" : result.errorCode));
                }

                @Override
                protected void onSuccessfulPromosRefresh(List<Promo> promos) {
                    // An empty refresh sets morepromos to false, which stops dry reads from asking
                    // the server again. A read follows only if one is pending and the database now
                    // holds rows beyond the current count. That check keeps readDBPromos and this
                    // callback from calling each other when nothing new arrived.
                    morepromos = promos.size() > 0;
                    if(morepromos && wantToReload > 0
                            && !Promo.listOffers(10, adapter.getCount()).isEmpty())
                        readDBPromos();
                }
            };
		    request.execute(show);
        } catch(NoUserIdException e) {
            e.printStackTrace();
        }
    }

    private void clickOnItem(View v, int position){
        // HACK: Hemos suma 1 al header
        position = position > 0 ? Math.min(position - 1, adapter.getCount() - 1) : position;

        Promo p = adapter.getItem(position);
        if(p != null) {
            PointOfInterest poi = PointOfInterest.find(p.poiId);
            if(poi != null)
                PoiDetailActivity.openActivity(getActivity(), poi.id);
            else {
                // A POI that is not local is fetched first, and the detail screen opens only if
                // the reply holds one. Failures are ignored.
                PoiRequest request = new PoiRequest(getActivity(), p.poiId) {
                    @Override
                    protected void onFailedPoiRequest(RequestResult result) {
                    }

                    @Override
                    protected void onPoiRequest(PointOfInterest poi, List<Promo> promos) {
                        if(poi != null) {
                            PoiDetailActivity.openActivity(getActivity(), poi.id);
                        }
                    }
                };
                request.execute(true);
            }
        }
    }

    private void clickOnSendMessage(){
        SendMessageActivity.openActivity(getActivity());
    }

    /*
     * Se añade la promo a la lista si no se encontraba
     * y se reordena la lista.
     */
    private void addPromo(Promo p) {
        if(p != null) {
            boolean found = false;
            // Linear scan by id for a duplicate. Promos with a null id are never added.
            for (int i = 0; i < adapter.getCount(); i++) {
                Promo saved = adapter.getItem(i);
                if (saved != null && saved.id != null && saved.id.equals(p.id)) {
                    found = true;
                    break;
                }
            }

            if (!found && p.id != null) {
                adapter.add(p);

                final long now = System.currentTimeMillis();
                // now is fixed once so that every comparison in this sort uses the same instant.
                // With now 100, lhs.to 50 and rhs.to 200, lhs has ended and rhs is current, so the
                // result is -1 and lhs comes first. Swapped, lhs.to 200 takes the compareTo branch
                // and gives a positive result, so the order agrees.
                adapter.sort(new Comparator<Promo>() {
                    @Override
                    public int compare(Promo lhs, Promo rhs) {
                        long lhst = lhs.to.getTime();
                        long rhst = rhs.to.getTime();

                        // Se ordena por fecha de fin; las promos caducadas quedan antes que las vigentes
                        if(lhst >= now || rhst < now)
                            return lhs.to.compareTo(rhs.to);
                        else
                            return -1;
                    }
                });
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void getView(int i) {
        // Reads the next page when the last row is drawn, e.g. drawing index 9 of 10 rows. This
        // runs inside the adapter's getView, so the adapter may grow while it draws.
        if(i + 1 >= adapter.getCount())
            readDBPromos();
    }

    /* =================================================================================
     * #######################################  CLASSES ##############################
     * =================================================================================*/

    private class MessageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Por ahora esta vacio
        }
    }

}
