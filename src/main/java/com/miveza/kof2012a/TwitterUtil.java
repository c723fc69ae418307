/*
 * Handles Twitter sign-in by OAuth and posting through twitter4j for one Activity. The constructor
 * restores a saved access token from SharedPreferences and builds a ready client. startAuthorize
 * fetches a request token in the background and opens the authorization page in a browser; the
 * Activity must then pass the returning intent to verifyCheck, which trades the oauth_verifier for
 * an access token and saves it. tweet posts only while a token and client exist and no sign-in is
 * running. The flags and token fields are shared by these steps and are reset on each failure
 * path.
 */
package com.miveza.kof2012a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterUtil {

	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	
	/**
	 * createTwitterInstance uses this second pair when MainActivity.getLanguage() gives "ja", and
	 * the first pair otherwise.
	 */
	private static final String CONSUMER_KEY_J = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET_J = "YOUR_CONSUMER_SECRET";
	
	
	/**
	 * The authorization page redirects here, and verifyCheck accepts only intents whose data
	 * starts with this prefix.
	 */
	private static final String CALLBACK_URL = "kof2012://twitter_callback";
	
	private static final String SAVEDATA_PREF_NAME = "twitter_axs_token";
	private static final String SAVEDATA_TOKEN_KEY = "axsToken";
	private static final String SAVEDATA_TOKEN_SECRET = "axsSecret";

	
	private Context mContext = null;
	private Activity mActivity = null;

	/**
	 * Null means no usable client; failure paths set it back to null, and tweet checks it.
	 */
	public Twitter mTwitter = null;
	private RequestToken mReqToken = null;
	private AccessToken mAxsToken = null;
	
	/**
	 * True from startAuthorize until the flow ends or fails; tweet does nothing while it is true.
	 */
	private boolean bConnecting = false;
	/**
	 * True while the access-token exchange runs, so stray intents arriving meanwhile leave the
	 * sign-in state alone.
	 */
	private boolean bVerifyCheck = false;
	
	public TwitterUtil(Activity act){
		mActivity = act;
		mContext = act.getApplicationContext();
		
		// With a saved token the client is ready at once, so tweet works without signing in again.
		if(loadAccessToken()){
			//----- Tokenロードできたなら生成しておく.
			createTwitterInstance();
			mTwitter.setOAuthAccessToken(mAxsToken);
		}
	}

	//----- AccessTokenロード済みか調査.
	public boolean isTokenEnable(){
		return (mAxsToken != null)? true : false;
	}
	
	//----- 接続中(認証待ち)か調査.
	public boolean isConnecting(){
		return bConnecting;
	}
	
	//----- Twitterインスタンスセットアップ.
	private void createTwitterInstance(){
		mTwitter = (new TwitterFactory()).getInstance();
		if(MainActivity.getLanguage()=="ja"){
			mTwitter.setOAuthConsumer(CONSUMER_KEY_J, CONSUMER_SECRET_J);
		}else{
			mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		}
	}
	
	//----- プリファレンスに保存.
	private void saveAccessToken(){
		// Nothing to save before sign-in has produced a token.
		if(mAxsToken==null)return;
		SharedPreferences.Editor editor = mContext.getSharedPreferences(SAVEDATA_PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(SAVEDATA_TOKEN_KEY, mAxsToken.getToken());
		editor.putString(SAVEDATA_TOKEN_SECRET, mAxsToken.getTokenSecret());
		editor.commit();
		Log.d("TwitterUtil", "saveAccessToken()");
	}
	
	//----- プリファレンスから読み込み.
	private boolean loadAccessToken(){
		SharedPreferences pref = mContext.getSharedPreferences(SAVEDATA_PREF_NAME, Context.MODE_PRIVATE);
		String token = pref.getString(SAVEDATA_TOKEN_KEY, null);
		String secret = pref.getString(SAVEDATA_TOKEN_SECRET, null);
		// A missing token or secret counts as no saved login, and mAxsToken stays null.
		if(token==null || secret==null){
			Log.d("TwitterUtil", "loadAccessToken() 読み込み失敗");
			return false;
		}
		mAxsToken = new AccessToken(token, secret);
		Log.d("TwitterUtil", "loadAccessToken() 読み込みOK");
		return true;
	}
	
	//----- 認証開始.
	public void startAuthorize(){
		Log.d("TwitterUtil", "startAuthorize()");
		
	try{
		AsyncTask<Void, Void, String> execTask = new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... v){
			
			try{
				// A fresh client per attempt; clearing the old token makes isTokenEnable false
				// during sign-in.
				createTwitterInstance();
				mAxsToken = null;
				mReqToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);

				Log.d("TwitterUtil", "startAuthorize() : doInBackground 成功");
				// The URL goes to onPostExecute on the UI thread; null there marks failure.
				return mReqToken.getAuthorizationURL();
				
			} catch (TwitterException e){
				Log.d("TwitterUtil", "startAuthorize() : doInBackground 失敗");
				return null;
			}
			}
			
			@Override
			protected void onPostExecute(String url){
				if(url!=null){
					//----- 認証ページを開く.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					mActivity.startActivity(intent);
				}
				else{
					//----- 認証失敗.
					bConnecting = false;
					mReqToken = null;
					mAxsToken = null;
					mTwitter = null;
				}
			}
		};
		
		// Set before the task starts, so onPostExecute can clear it on failure.
		bConnecting = true;
		
		// Runs on the shared thread pool rather than the default serial queue.
		execTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}catch(Exception e){
		Log.d("TwitterUtil", "startAuthorize() : AsyncTask作れなかったらしい");
		bConnecting = false;
	}

	}

	//----- 認証リダイレクト.
	public void verifyCheck(Intent intent){
		Log.d("TwitterUtil", "verifyCheck() : メソッド呼び出された");
		
		//----- コールバック以外での呼び出し(ユーザー操作で認証中断等).
		if(mTwitter==null || mReqToken==null || intent==null || intent.getData()==null || !intent.getData().toString().startsWith(CALLBACK_URL)){

			//----- 認証確認中でなければ接続状態をリセット.
			if(!bVerifyCheck){
				//----- トークンなければTwitterがnullでも、認証できたわけじゃないし.
				if(!isTokenEnable()){
					Log.d("TwitterUtil", "verifyCheck() : bVerifyCheckがfalseでトークンないのでmTwitterはnullに");
					mTwitter = null;
				}
				else{
					Log.d("TwitterUtil", "verifyCheck() : トークンは存在してるので、接続フラグとかだけfalseに");
				}
				bConnecting = false;
				mReqToken = null;
			}
			return;
		}
		
		
		final String verifier = intent.getData().getQueryParameter("oauth_verifier");
		if(verifier==null){
			//----- 認証失敗(ユーザーによるアプリ拒否等).
			mTwitter = null;
			bConnecting = false;
			mReqToken = null;
			return;
		}
		
		//----- 認証確認開始.
		bVerifyCheck = true;
		Log.d("TwitterUtil", "verifyCheck() : 認証確認開始");
		
	try{
		AsyncTask<String, Void, AccessToken> AuthorizeTask = new AsyncTask<String, Void, AccessToken>(){

			@Override
			protected AccessToken doInBackground(String... params){
				try {
					// Pairs the request token from startAuthorize with the verifier; any
					// TwitterException yields null.
					return mTwitter.getOAuthAccessToken(mReqToken, params[0]);
				} catch (TwitterException e) {
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(AccessToken res){
				if(res!=null){
					//----- 認証成功.
					mAxsToken = res;
					//-----  トークン保存.
					saveAccessToken();
					Log.d("TwitterUtil","verifyCheck() : 認証成功");
				}
				else{
					//----- 認証失敗.
					mAxsToken = null;
					mTwitter = null;
					Log.d("TwitterUtil", "verifyCheck() : 認証失敗");
				}
				
				// Each outcome ends the flow here, re-enabling tweet.
				bVerifyCheck = false;
				mReqToken = null;
				bConnecting = false;
			}
		};
		
		AuthorizeTask.execute(verifier);
		
	}catch(Exception e){
		Log.d("TwitterUtil", "verifyCheck() : AsyncTask初期化失敗したらしい");
		bVerifyCheck = false;
		mTwitter = null;
		mAxsToken = null;
		bConnecting = false;
		mReqToken = null;
	}

	}
	
	//----- 投稿処理.
	public void tweet(String contents){
		//----- 接続してない/接続中は処理パス.
		if(mAxsToken==null || bConnecting || mTwitter==null) return;
		
		try{
		AsyncTask<String, Void, Boolean> tweetTask = new AsyncTask<String, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(String... buf){
			try{
				// Runs off the UI thread; a failure is only logged.
				mTwitter.updateStatus(buf[0]);
				return true;
			}catch(TwitterException e){
				return false;
			}
			}
			
			@Override
			protected void onPostExecute(Boolean isSuccess){
				if(isSuccess){ Log.d("TwitterUtil", "tweet() : ツイート成功"); }
				else{ Log.d("TwitterUtil", "tweet() : ツイート失敗"); }
			}
		};
		
		
		tweetTask.execute(contents);
		
	}catch(Exception e){
		Log.d("TwitterUtil", "tweet() : AsyncTask初期化失敗したらしい");
	}
		
	}

}
