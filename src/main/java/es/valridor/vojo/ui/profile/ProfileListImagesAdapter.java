/*
 * Backs the image grid with an in-memory list of image names that only grows, since the class has
 * no way to remove one. Each cell loads its image through Picasso from VServer.staticFile, resized
 * to 120 by 120 and center-cropped. The array form of addImage ignores a null array.
 */
package es.valridor.vojo.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import es.valridor.vojo.VServer;
import es.valridor.vojoapp.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileListImagesAdapter extends BaseAdapter {

    private List<String> images = new ArrayList<String>();
    private LayoutInflater inflater;

    public ProfileListImagesAdapter(Context c) {
        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    public void addImage(String image) {
        images.add(image);
    }

    public void addImage(String[] images) {
        if(images != null) {
            for(String img : images)
                addImage(img);
        }
    }

    @Override
    public String getItem(int i) {
        return images.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null)
            view = inflater.inflate(R.layout.cell_image, viewGroup, false);

        ImageView finalV = (ImageView)view.findViewById(R.id.cell_image);
        // Clearing a recycled cell to transparent first keeps the image of its earlier position
        // from showing while Picasso loads the new one.
        finalV.setImageResource(android.R.color.transparent);
        Picasso.with(view.getContext()).load(VServer.staticFile(getItem(i))).resize(120, 120).centerCrop().into(finalV);
        return view;
    }
}
