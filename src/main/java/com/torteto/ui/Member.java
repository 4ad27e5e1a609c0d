/*
 * Looks up a member by name through the column's "query-url". onCreate reads the URL from the
 * column file and wires the button. A click encodes the name and runs a GET on a new thread. send
 * stores the body in finalResponse before it messages queryHandler on the main thread. On status
 * 200 the handler opens MemberInfo with that body; on any other status it shows a failure toast.
 */
package com.torteto.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torteto.jkys.R;
import com.torteto.member.MemberInfo;
import com.torteto.util.TorteToUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Member extends Activity {

	private Button queryButton;

	private EditText customerET;

	private ProgressDialog queryPD;

	private String columnFileName;

	private String queryURL;

	private String finalResponse;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member);
		queryButton = (Button) findViewById(R.id.memberLoginButton);
		customerET = (EditText) findViewById(R.id.memberLoginET);

		columnFileName = getIntent().getStringExtra("columnFileName");
		try {
			JSONObject columnJO = TorteToUtil.readJSON(getExternalFilesDir(null).toString(), columnFileName);
			// If the column file fails to load, queryURL stays null and the request URL later
			// starts with "null".
			queryURL = columnJO.getString("query-url");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		queryButton.setOnClickListener(commitListener);
	}

	private View.OnClickListener commitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only an empty field is rejected; a name made of spaces is still sent.
			if (customerET.getText().toString().equals("")) {
				TorteToUtil.displayToast(getBaseContext(), R.string.memberLoginFail);
			} else {
					String name;
					try {
						// UTF-8 is a required Java charset, so the fallback is not expected to
						// run. URLEncoder turns "a b" into "a+b".
						name = URLEncoder.encode(customerET.getText().toString(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						name = customerET.getText().toString();
					}
					final String qUrl = queryURL + "?" + "name=" + name;
					queryPD = ProgressDialog.show(v.getContext(), "", "请稍后...");
					// The user can dismiss the dialog while the request runs, and the handler
					// still acts when the reply arrives.
					queryPD.setCancelable(true);
					Thread thread = new Thread(new Runnable() {
						public void run() {
							send(qUrl);
						}
					});
					thread.start();
			}

		}

	};

	
	private void send(String url) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = httpclient.execute(httpGet);
			// The body is read before the status check, but the handler uses it only on a 200
			// reply.
			finalResponse = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() == 200) {
				queryHandler.sendEmptyMessage(1);
			}else{
				queryHandler.sendEmptyMessage(0);
			}
		} catch (ClientProtocolException e) {
			// On a network error neither message is sent, so the dialog stays until the user
			// cancels it.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created on the main thread, so the dialog and activity calls run there even though send
	 * posts from the worker.
	 */
	private Handler queryHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Intent intent = new Intent(Member.this, MemberInfo.class);
				intent.putExtra("memberInfo", finalResponse);
				// The dialog is cancelled before MemberInfo starts, so it is gone when the user
				// returns.
				queryPD.cancel();
				startActivity(intent);
				break;
			case 0:
				queryPD.cancel();
				TorteToUtil.displayToast(getBaseContext(), R.string.memberLoginFail);
				break;
			}
		}
	};

}
