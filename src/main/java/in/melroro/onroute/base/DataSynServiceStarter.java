/*
 * An AsyncTask shell whose background step takes DataSynService arguments and always returns null.
 */
package in.melroro.onroute.base;

import android.os.AsyncTask;

import in.melroro.onroute.service.DataSynService;

public class DataSynServiceStarter extends AsyncTask<DataSynService, Void, String> {
    @Override
    protected String doInBackground(DataSynService... params) {
        return null;
    }
}
