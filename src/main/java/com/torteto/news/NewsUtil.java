/*
 * Builds a full HTML article page by filling placeholders in the raw contenttemplate resource. The
 * style sheet is read from content-style.css in the external files directory; if either read fails
 * its text stays empty and the page is still built.
 */
package com.torteto.news;

import android.content.Context;
import android.text.TextUtils;

import com.torteto.jkys.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;

public class NewsUtil {
	
	public static String getHTML(Context context, String time, String title, String content, String img, String moreurl){
		
    	// Used as a regex to drop the whole "continue reading" link, so its braces are escaped to
    	// match the literal {More} text in the template.
    	String rawmore = "<a class=\"more\" href=\"\\{More\\}\"><div id=\"more\">继续阅读 →</div></a>";
		String rawdata = "";

		try {
			InputStream inputStream = context.getResources().openRawResource(
					R.raw.contenttemplate);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			rawdata = new String(buffer);
		} catch (Exception e) {

		}
		
		String style = "";
		try {
			File file = new File(context.getExternalFilesDir(null)
					.toString(), "content-style.css");
			InputStream styleStream = new FileInputStream(file);
			byte[] styleBuffer = new byte[styleStream.available()];
			styleStream.read(styleBuffer);
			styleStream.close();
			style = new String(styleBuffer);
		} catch (Exception e) {

		}

		// Title and time are HTML-escaped, but content goes in as is so its markup renders;
		// quoteReplacement keeps any $ or \ in the values literal.
		rawdata = rawdata.replaceAll("\\{Title\\}", Matcher.quoteReplacement(TextUtils.htmlEncode(title)))
				.replaceAll("\\{Time\\}", Matcher.quoteReplacement(TextUtils.htmlEncode(time)))
				.replaceAll("\\{Content\\}", Matcher.quoteReplacement(content))
				.replaceAll("\\{Style\\}", Matcher.quoteReplacement(style));
		if(!img.equals("")){
			rawdata = rawdata.replaceAll("\\{Img\\}", Matcher.quoteReplacement(TextUtils.htmlEncode("file://"
					+ context.getExternalFilesDir(
							null).toString() + "/" + img)));
		}
		// With no more-URL the whole link markup is removed; otherwise only its {More} placeholder
		// is filled.
		if(moreurl.equals("")){
			rawdata = rawdata.replaceAll(rawmore, "");
		}else{
			rawdata = rawdata.replaceAll("\\{More\\}", Matcher.quoteReplacement(TextUtils.htmlEncode(moreurl)));
		}
		return rawdata;
    }

}
