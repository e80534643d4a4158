/*
 * A FrameLayout that inflates the photo action-bar layout into itself and keeps its
 * RemoteImageView. reloadImage can then show a friend's avatar, passing the default avatar
 * drawable and CENTER_INSIDE scaling.
 */
package es.valridor.vojo.ui.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import es.valridor.lib.util.ui.RemoteImageView;
import es.valridor.vojo.model.Friend;
import es.valridor.vojoapp.R;

public class PhotoActionView extends FrameLayout {

    private RemoteImageView image;

    public PhotoActionView(Context context) {
        super(context, null);
        initView(context);
    }

    public PhotoActionView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context);
    }

    public PhotoActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Every constructor calls this, so image is set before reloadImage can run. The inflated
     * layout is attached directly to this view.
     */
    private void initView(Context context) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View v = mInflater.inflate(R.layout.action_bar_photo_action_view, this);
        this.image = (RemoteImageView) v.findViewById(R.id.user_image);

    }

    public void reloadImage(Friend f) {
        this.image.setForegroundUrl(f.avatarURL(), R.drawable.default_user_avatar, ImageView.ScaleType.CENTER_INSIDE);
    }

}
