/*
 * Feeds a GridView from a list of bitmaps, one tile per entry, with the position as item id; the
 * list is held by reference, so later changes to it show once the grid redraws.
 */
package john.imagecallerid;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/** Shows each bitmap of the grid as one ImageView tile. */
public class ViewAdapter extends BaseAdapter {

	Context context;
	ArrayList<Bitmap> images;

	public ViewAdapter(Context context, ArrayList<Bitmap> images, GridView gv) {
		this.context = context;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled view when the grid passes one, so only new tiles allocate an
		// ImageView.
		ImageView iv = convertView instanceof ImageView ? (ImageView) convertView
				: new ImageView(context);
		iv.setImageBitmap(images.get(position));
		return iv;
	}
}
