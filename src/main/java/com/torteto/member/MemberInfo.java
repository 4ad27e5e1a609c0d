/*
 * Shows the current member's rank, title, name and points, taken from a JSON string passed in the
 * "memberInfo" intent extra by the previous screen. The values are parsed once in onCreate and
 * written into three text views.
 */
package com.torteto.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.torteto.jkys.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfo extends Activity{

	private String memberInfo;
	private TextView rankTextView;
	private TextView memberInfoTextView;
	private TextView memberPointTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_info);
		Intent intent = getIntent();
		// 获得上个Activity传递过来的当前会员信息
		memberInfo = intent.getStringExtra("memberInfo");
		rankTextView = (TextView)findViewById(R.id.rankTextView);
		memberInfoTextView = (TextView)findViewById(R.id.memberInfoTextView);
		memberPointTextView = (TextView)findViewById(R.id.memberPointTextView);
		
		// The JSON must hold a "member" object with string keys mtype, title and name and an
		// integer point; a missing key throws JSONException, which is only logged, so views filled
		// before the failing key keep their new text and the rest keep the layout's defaults.
		try {
			JSONObject specMemberJO = new JSONObject(memberInfo).getJSONObject("member");
			rankTextView.setText("尊敬的" + specMemberJO.getString("mtype"));
			memberInfoTextView.setText(specMemberJO.getString("title") + "\n" + "(" + specMemberJO.getString("name") + ")");
			memberPointTextView.setText("您当前的会员积分为: " + specMemberJO.getInt("point"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

}
