/*
 * Sends HTTP requests from an AsyncTask and hands the reply text back through a listener. A caller
 * sets the tag and listener, then calls sendRequest with one DataVehicleParameters. execute runs
 * doInBackground off the calling thread, which builds the address, form-encodes the transaction
 * JSON and query fields, sends them and reads a 200 reply. onPostExecute then calls the listener
 * with either the reply or the message left in error_message. postData is a separate blocking call
 * that posts a fixed set of fields to a given address.
 */
package in.melroro.onroute.base;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataVehicle extends AsyncTask<DataVehicleParameters, Void, String> {
    public interface ResultListerner{
        void datavehicle_result(String tag , String result,String errorMessage);
    }



    public static String TAG="DV.";
    /**
     * Passed back as the tag in every listener call, so one listener can tell several vehicles
     * apart.
     */
    String vehicle_name= "";
    /**
     * Set by downloadURL on the background thread when an exception is caught, then read by
     * onPostExecute to explain an empty result.
     */
    String error_message= "";
    ResultListerner resultListerner=null;
    public void setVehicleName(String name){
        vehicle_name = name;
    };

    public void setResultListerner(ResultListerner resultListerner){
        this.resultListerner = resultListerner;
    }

    public String downloadURL(DataVehicleParameters d)  {
        Log.d(TAG,"downloadURL ");
        StringBuilder sb = new StringBuilder();
        HttpURLConnection connection=null;
        String server_url="";


        try {

            if (d.url!= null){
                server_url = d.url;
            }
            else {
                if (d.port != "") {
                    server_url = "http://" + d.server + ":" + d.port;
                } else {
                    server_url = "http://" + d.server;
                }

                if  (d.path != ""){
                    server_url = server_url + "/" + d.path + "/" + d.file;
                }
                else {
                    server_url = server_url + "/" + d.file;
                }
            }

            URL url = new URL(server_url);

            HashMap<String,String> params = new HashMap<String,String>();
            String json;
            // The transaction's whole JSON text goes in the "data" field; query-string entries are
            // put afterwards, so an entry also named "data" replaces it.
            if (d.data !=null) {
                json = d.data.getJSONString();
                if (json.trim() != "")
                    params.put("data", json);
            }
            Log.d(TAG,"downloadURL2");
            if (d.querystring != null){
                Iterator it = d.querystring.entrySet().iterator();
                while(it.hasNext()){
                    Map.Entry pair = (Map.Entry)it.next();
                    params.put( (String) pair.getKey(),  (String ) pair.getValue());
                }
            }
            else {
                Log.d(TAG,"querystring null");
            }


            Log.d(TAG,"downloadURL3");
            connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are 120000 ms, two minutes.
            connection.setReadTimeout(120000);
            connection.setConnectTimeout(120000);
            if (d.connectionType == "POST")
                connection.setRequestMethod("POST");
            else
                connection.setRequestMethod("GET");

            connection.setDoInput(true);
            // Output is always enabled, and the encoded fields are written as the request body
            // whichever method was chosen.
            connection.setDoOutput(true);
            Log.d(TAG,"downloadURL4");
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            String postDataString = getPostDataString(params);
            Log.d(TAG,"String:="+ postDataString);
            writer.write(postDataString);


            writer.flush();
            writer.close();
            os.close();
            Log.d(TAG, "downloadURL5");
            Log.d(TAG, connection.getURL().toString());
            int responseCode=connection.getResponseCode();

            // Only a 200 response is read; any other code returns an empty string without setting
            // error_message, so onPostExecute reports "No Data Returned".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                char[] buf = new char[50];
                int count;
                while(true) {
                    // read returns -1 at end of stream, which ends the loop; each chunk of up to
                    // 50 chars is appended.
                    count = br.read(buf);
                    if (count<0) break;
                    if ( count > 0){
                        sb.append(String.copyValueOf(buf,0,count));
                    }

                }
                br.close();
            }
            return sb.toString();

        } catch (MalformedURLException mln) {
            Log.d(TAG,  "1-" + mln.getMessage() );
            error_message = mln.getMessage();
        } catch (IOException ioe) {
            Log.d(TAG,  "2-" + ioe.getMessage() + server_url );
            error_message = ioe.getMessage();
        }
        catch (Exception e) {
            Log.d(TAG,"3-"+ e.toString());
            error_message = e.getMessage();
        }
        return "";
    }

    public String sendRequest(DataVehicleParameters d){

        try {
            // The answer reaches the listener from onPostExecute; the caller's thread is not held.
            execute(d);
            return "";
        }
        catch(Exception e){
            Log.d("xxx","Exception "+ e.getMessage());
            if (resultListerner!=null) resultListerner.datavehicle_result(vehicle_name,"",e.getMessage());
        }
        return "";
    }

    @Override
    protected String doInBackground(DataVehicleParameters... params) {

            // Exactly one parameter set is required; none or several yields an empty result.
            if ((params.length == 0) || (params.length > 1)) return "";
            return downloadURL(params[0]);

    }
    /**
     * Joins the fields as key=value pairs separated by "&", both sides URL-encoded in UTF-8, so
     * {"a":"1 2"} becomes "a=1+2"; pair order follows HashMap iteration and is not fixed.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Sends four fixed POST fields and returns the reply on the calling thread, without execute,
     * the listener or error_message.
     */
    public String postData(String server,String schedule_code,String token,String sync_datetime,long last_update_count) {

        HttpURLConnection conn=null;

        String res="";

        // Send data
        try
        {

            // Defined URL  where to send data
            URL url = new URL(server);

            // Send POST data request

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("data",schedule_code);
            params.put("c1",token);
            params.put("c2",sync_datetime);
            params.put("update_count",String.valueOf(last_update_count));


            conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(120000);
            conn.setConnectTimeout(120000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            String postDataString = getPostDataString(params);

            writer.write(postDataString);


            writer.flush();
            writer.close();
            os.close();


            int responseCode=conn.getResponseCode();


            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Lines are joined with no separator, since readLine strips the line endings.
                while ((line=br.readLine()) != null) {
                    res+=line;

                }
                br.close();
            }
            return res;

        }catch(Exception e)
        {
            // A failure is only printed; whatever lines were already read are returned.
            e.printStackTrace();
        }
        return res;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("XXX","onPreExecute");

    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.d("XXX","onPostExecute" + s);
        // A non-blank result goes to the listener with an empty error; a blank one goes with the
        // recorded error message, or "No Data Returned" when none was recorded.
        if (resultListerner!=null)
            if (!s.trim().isEmpty()) resultListerner.datavehicle_result(vehicle_name, s, "");
        if (resultListerner!=null)
            if (s.trim().isEmpty()) resultListerner.datavehicle_result(vehicle_name, "", error_message == null || error_message.isEmpty() ? "No Data Returned" : error_message);
    }
}
