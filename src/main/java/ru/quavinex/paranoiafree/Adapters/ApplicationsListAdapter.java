/*
 * Lists installed apps as rows of icon, name and check box, the box following each App's in-list
 * flag. Rows are recycled through a ViewHolder stored in the row tag. Tapping the box passes the
 * row's App to DatabaseHelper.insertApp, and both the App's flag and the box are set to whether
 * the returned value is non-zero.
 */
package ru.quavinex.paranoiafree.Adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.quavinex.paranoiafree.Models.App;
import ru.quavinex.paranoiafree.R;
import ru.quavinex.paranoiafree.Utils.DatabaseHelper;

public class ApplicationsListAdapter extends ArrayAdapter<App> {

    private List<App> mApps;
    Context mContext;
    private PackageManager packageManager;

    public ApplicationsListAdapter(Context context, int resource, List<App> items) {
        super(context, resource, items);
        mApps = items;
        mContext = context;
        packageManager = context.getPackageManager();
    }

    @Override
    public App getItem(int location) {
        // Returns null only when the adapter was built without a list.
        return mApps != null ? mApps.get(location) : null;
    }

    class ViewHolder {
        ImageView imgIcon;
        TextView txtName;
        CheckBox switchApp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Final because the click listener sets this holder's check box.
        final ViewHolder holder;
        // A helper is made on each bind and kept by that bind's click listener.
        DatabaseHelper db = new DatabaseHelper(mContext);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.item_application, null, true);
            holder = new ViewHolder();
            holder.imgIcon = (ImageView) rowView.findViewById(R.id.appIcon);
            holder.switchApp = (CheckBox) rowView.findViewById(R.id.switchApp);
            holder.txtName = (TextView) rowView.findViewById(R.id.appName);
            // The tag gets the package name of the item at the position where the row was first
            // inflated; rebinding a recycled row leaves it unchanged.
            holder.switchApp.setTag(getItem(position).getPackageName());
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        final App mApp = mApps.get(position);

        holder.imgIcon.setImageDrawable(mApp.getIcon());
        // setChecked does not fire OnClickListener, so restoring the state while binding never
        // writes to the database.
        holder.switchApp.setChecked(mApp.isInList());
        holder.txtName.setText(mApp.getName());
        holder.switchApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned value is cast to int and compared with zero, so 0 leaves the app
                // unchecked and any other value checks it.
                boolean inList = (int) db.insertApp(mApp) != 0;
                mApp.setInList(inList);
                holder.switchApp.setChecked(inList);
            }
        });
        return rowView;
    }
}
