/*
 * Builds the WebClient subclass for the running API level, WebClientKitkat from KitKat on and
 * WebClientLegacy below it, reusing khenshin.currentWebview and storing back the view the client
 * ends up with.
 */
package com.torsania.khenshin.automaton;

import android.content.Context;
import android.os.Build;

import com.torsania.khenshin.Khenshin;

public class WebClientFactory {

    public static WebClient getInstance(Khenshin khenshin, Context context){
        WebClient webClient;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            webClient = new WebClientKitkat(khenshin, context, khenshin.currentWebview);
        }else{
            webClient = new WebClientLegacy(khenshin, context, khenshin.currentWebview);
        }
        // Update the current WebView in Khenshin
        khenshin.currentWebview = webClient.webView;
        return webClient;
    }
}
