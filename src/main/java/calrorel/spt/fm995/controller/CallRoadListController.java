/*
 * Lists roads from the bundled asset road.json, each row showing a name and a call button.
 * loadJSONFromAsset reads the whole file as a UTF-8 string; it is parsed into a JSONArray and
 * handed to RoadListAdapter. Tapping a row's button dials fm_tel_number with that road's "id"
 * appended. A screen view is sent each time the view is created.
 */
package calrorel.spt.fm995.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm995.g95route.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallRoadListController extends BaseController {

    String TAG = "Roadlist-screen";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.view_controller_call_roadlist, container, false);

        try {
            JSONArray jsonData = new JSONArray(loadJSONFromAsset());
            ListView roadList_lv = (ListView) rootView.findViewById(R.id.roadList);
            roadList_lv.setAdapter(new RoadListAdapter(getActivity(), jsonData));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendDatatoAnalytic(TAG);
        return rootView;
    }

    /**
     * Overrides that only call the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reads the asset into one buffer sized by available() and returns null on an IOException.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getActivity().getAssets().open("road.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Decoded as UTF-8, so non-ASCII road names keep their characters.
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Same dialling as CallController.onCallPressed: the resource string plus rId, started with
     * ACTION_CALL in a new task.
     */
    public void onCallPressed(Context context, String rId) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);

        String dialString = getString(R.string.fm_tel_number) + rId;
        callIntent.setData(Uri.parse(dialString));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callIntent);
    }

    /**
     * Expects each array element to be an object with string fields "id" and "name".
     */
    public class RoadListAdapter extends BaseAdapter {

        Activity context;
        LayoutInflater layout;
        public JSONArray js;


        public RoadListAdapter(Activity context, JSONArray postJson) {
            this.context = context;
            this.js = postJson;
            this.layout = context.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return js.length();
        }

        @Override
        public Object getItem(int position) {
            // Rows are built straight from js in getView, so this returns null rather than the
            // element.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // A row's id is its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses the ViewHolder stored in its tag and skips findViewById.
            if (convertView == null) {
                convertView = layout.inflate(R.layout.view_cell_call_roadlist, null);
                holder = new ViewHolder();
                holder.road_title_tv = (TextView) convertView.findViewById(R.id.textViewTitle);
                holder.call_button_imv = (ImageView) convertView.findViewById(R.id.imageButtonCall);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                final JSONObject jObj = js.getJSONObject(position);

                // A missing "id" or "name" throws, and the catch below leaves a recycled row with
                // its old text and listener.
                final String rId = jObj.getString("id");
                String rName = jObj.getString("name");

                holder.road_title_tv.setText(rName);
                // The listener is replaced on every bind, so a recycled row dials its current
                // road's id.
                holder.call_button_imv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCallPressed(getActivity(), rId);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }


        class ViewHolder {
            TextView road_title_tv;
            ImageView call_button_imv;

        }
    }
}
