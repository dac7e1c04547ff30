/*
 * Feeds a list of files and folders into a list view, one row per entry, showing a folder or file
 * icon and the entry's name. A single selected position is kept in selectedIndex; callers set it
 * and refresh the list, and getView marks that row's selector only when the entry at that position
 * is a file, not a folder.
 */
package cn.fentelin.udownload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fentelin.udownload.R;

import java.io.File;
import java.util.List;

public class AdapterLocalFolder extends BaseAdapter {

    private Context context;
    private List<File> files;
    /**
     * -1 matches no position, so no row starts out selected.
     */
    private int selectedIndex = -1;

    public AdapterLocalFolder(Context context, List<File> files) {
        this.context = context;
        this.files = files;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an entry's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row reuses the holder stored in its tag and skips the view lookups; a new row
        // is inflated and gets a fresh holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_folder, null);
            holder = new ViewHolder();
            holder.iv_thumbnail = convertView.findViewById(R.id.iv_thumbnail);
            holder.tv_name = convertView.findViewById(R.id.tv_folder_name);
            holder.iv_selector = convertView.findViewById(R.id.iv_select_big);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(files.get(position).isDirectory()) {
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_folder);
        } else {
            holder.iv_thumbnail.setImageResource(R.drawable.list_file_file);
        }
        String path = files.get(position).getName();
        // Drops one trailing separator, so a name such as "docs/" is shown as "docs".
        if (path.endsWith(File.separator))
            path = path.substring(0, path.length()- 1);
        holder.tv_name.setText(path);
        if (files.get(position).isDirectory()) {
            // Folders hide the selector, while files always reset both visibility and selected
            // state, because a recycled row may still show the previous entry's state.
            holder.iv_selector.setVisibility(View.GONE);
        } else {
            holder.iv_selector.setVisibility(View.VISIBLE);
            holder.iv_selector.setSelected(position == selectedIndex);
        }

        return convertView;
    }

    class ViewHolder {
        ImageView iv_thumbnail;
        TextView tv_name;
        ImageView iv_selector;
    }

}
