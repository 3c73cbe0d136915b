/*
 * Fetches upload tokens and stores each bucket's URL and token as app strings keyed by bucket
 * name. A failed fetch is ignored, so earlier stored values stay in place.
 */
package com.privivia.channel.activity2;

import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.QiniuTokenBean;
import com.privivia.channel.network.http.PindaoApi;
import com.privivia.channel.network.http.HttpCallbacks.ResponseListener;

import java.util.ArrayList;

public class UploadTokenLoader {

	public static void fetchUploadTokens() {
		PindaoApi.getQiniuToken(new ResponseListener() {
            
			@Override
            public void onFailure(Object error) {
	        }
			
            @Override
            public void onSuccess(Object result) {
	            saveUploadTokens((ArrayList<QiniuTokenBean>) result);
            }
        });
	}
	
	private static void saveUploadTokens(ArrayList<QiniuTokenBean> tokens) {
		for (QiniuTokenBean token: tokens) {
			String bucket = token.getBucketName();
			// For a bucket named "img" the values go under "img_bucket" and "img_token". A
			// repeated bucket name overwrites the earlier entry.
			SApplication.putString(bucket + "_bucket", token.getBucketUrl());
			SApplication.putString(bucket+ "_token", token.getQiniuToken());
		}
	}
}
