/*
 * Adapts the stage list to rows and holds one range of consecutive selected rows as
 * firstSelected..lastSelected, with both -1 when nothing is selected. clickOnItem grows, shrinks
 * or clears the range by a single click. getView draws each row's connector lines, circle and
 * background from where the row sits relative to that range, then fills in the stage details.
 * StageListActivity reads the two public fields directly to compute totals, the selected list and
 * the map layers.
 */
package es.valridor.vojo.ui.way.stage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.valridor.vojo.VojoUtil;
import es.valridor.vojo.model.Stage;
import es.valridor.vojoapp.R;

public class StageListAdapter extends ArrayAdapter<Stage> {

    /**
     * -1 in both fields means no selection; a row is selected when its position lies between them
     * inclusive.
     */
    public int firstSelected = -1;
    public int lastSelected = -1;

    public StageListAdapter(Context context) {
        super(context, R.layout.cell_stage_select);
    }

    /**
     * Trace from empty: click 3 gives 3..3, click 1 gives 1..3, click 5 gives 1..5, click 1 again
     * gives 2..5, and click 5 again gives 2..4.
     */
    public void clickOnItem(int position) {
        if (firstSelected == -1) {
            // Nothing selected
            firstSelected = position;
            lastSelected = position;
        } else {
            if (position < firstSelected) {
                // Click before the first selected stage, extend the range backwards
                firstSelected = position;
            } else if (position > lastSelected) {
                // Click after the last selected stage, extend the range forwards
                lastSelected = position;
            } else if (position == firstSelected) {
                // Clic over the first stage, need decrement the selection range
                if (position == lastSelected) {
                    // Selection range of only one element
                    firstSelected = -1;
                    lastSelected = -1;
                } else {
                    firstSelected += 1;
                }
            } else if (position == lastSelected) {
                // Clic over the last stage, need decrement the selection range
                lastSelected -= 1;
            } else {
                // Clic over some stage between the first and the last so that
                // we move the firstSelected or the lastSelected
                int leftLength = position-firstSelected;
                int rightLength = lastSelected-position;

                if (leftLength > rightLength) {
                    lastSelected = position;
                } else {
                    firstSelected = position;
                }
            }
        }

        if (lastSelected < firstSelected) {
            lastSelected = firstSelected;
        }

        if (firstSelected >= getCount()) {
            firstSelected = getCount()-1;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Stage getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View     rowView;
        View viewContainer, viewSelectedUp, viewSelectedDown;
        ImageView imageSelected, imageAction;
        TextView textNumber, textName, textLikes, textDistance;
        Stage s = getItem(position);
        // Called on every bind, before any stage field is read for display.
        s.loadServerInfo();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.cell_stage_select, parent, false);
        } else {
            rowView = convertView;
        }

        viewContainer = rowView.findViewById(R.id.container_inner);
        textNumber = (TextView) rowView.findViewById(R.id.stage_order);
        textName = (TextView) rowView.findViewById(R.id.stage_name);
        textLikes = (TextView) rowView.findViewById(R.id.stage_likes);
        textDistance = (TextView) rowView.findViewById(R.id.stage_distance);
        imageAction = (ImageView) rowView.findViewById(R.id.cell_action);
        viewSelectedUp = rowView.findViewById(R.id.cell_selected_up);
        viewSelectedDown =rowView.findViewById(R.id.cell_selected_down);
        imageSelected = (ImageView) rowView.findViewById(R.id.cell_selected);

        // StageListActivity.clickOnStageDetail reads this tag to know which stage to open.
        imageAction.setTag(s);

        int visibilityUp = View.VISIBLE;
        int visibilityDown = View.VISIBLE;

        // The connector above the first row and below the last row is hidden, so the chain does
        // not run past the ends.
        if (position == 0) visibilityUp = View.INVISIBLE;
        if (position == getCount()-1) visibilityDown = View.INVISIBLE;

        viewSelectedUp.setVisibility(visibilityUp);
        viewSelectedDown.setVisibility(visibilityDown);

        int resourceLineUnselected = R.color.stage_line_unselected;
        int resourceCircleUnselected = R.drawable.circle_stage_unselected;
        int resourceCircleSelected = R.drawable.circle_stage_selected;
        int resourceLineSelected = R.color.stage_line_selected;

        // With no selection the bounds are -1, so no position falls inside. The first row of a
        // range has an unselected line above it, and the last row has one below it. A single-row
        // range is unselected on both sides, and inner rows are selected on both sides.
        if (position >= firstSelected && position <= lastSelected) {

            if (position == firstSelected) {
                viewSelectedUp.setBackgroundResource(resourceLineUnselected);
                if (firstSelected == lastSelected) {
                    viewSelectedDown.setBackgroundResource(resourceLineUnselected);
                } else {
                    viewSelectedDown.setBackgroundResource(resourceLineSelected);
                }
                imageSelected.setImageResource(resourceCircleSelected);
                viewContainer.setBackgroundResource(R.drawable.bg_stage_item_selected);
            } else if (position == lastSelected) {
                viewSelectedUp.setBackgroundResource(resourceLineSelected);
                viewSelectedDown.setBackgroundResource(resourceLineUnselected);
                imageSelected.setImageResource(resourceCircleSelected);
                viewContainer.setBackgroundResource(R.drawable.bg_stage_item_selected);
            } else {
                viewSelectedUp.setBackgroundResource(resourceLineSelected);
                viewSelectedDown.setBackgroundResource(resourceLineSelected);
                imageSelected.setImageResource(resourceCircleSelected);
                viewContainer.setBackgroundResource(R.drawable.bg_stage_item_selected);
            }
        } else {
            viewSelectedUp.setBackgroundResource(resourceLineUnselected);
            viewSelectedDown.setBackgroundResource(resourceLineUnselected);
            imageSelected.setImageResource(resourceCircleUnselected);
            viewContainer.setBackgroundResource(R.color.bgcolor_cell_stage_select);
        }

        rowView.findViewById(R.id.stage_boat).setVisibility(s.byBoat ? View.VISIBLE : View.GONE);
        rowView.findViewById(R.id.stage_plane).setVisibility(s.byPlane ? View.VISIBLE : View.GONE);
        rowView.findViewById(R.id.stage_bus).setVisibility(s.byBus ? View.VISIBLE : View.GONE);
        rowView.findViewById(R.id.stage_train).setVisibility(s.byTrain ? View.VISIBLE : View.GONE);

        // Two digits with a leading zero, for example 3 becomes "03".
        textNumber.setText(String.format("%02d", s.nstage));
        textName.setText(s.name);
        textLikes.setText(s.getRatting());
        textDistance.setText(getContext().getString(R.string.km_with_param, VojoUtil.toKilometers(s.distance)));
        
        return rowView;
    }
}
