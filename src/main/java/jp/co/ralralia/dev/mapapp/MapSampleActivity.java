/*
 * Shows a map that follows the device and, on a timer, reports the current position together with
 * the chosen settings to a server, then redraws two pin layers from its reply. The location
 * overlay's callback records each fix; the timer thread compares that fix with the last one it
 * posted and sends a form POST only when the fix has changed and the screen is in the foreground.
 * The reply is parsed on the main thread through a Handler, and it replaces both layers' pins.
 * onResume and onPause switch location updates and polling on and off, and onDestroy cancels the
 * timer. onCreate calls initParam before the first tick, so the settings are already in place when
 * polling starts.
 */
package jp.co.ralralia.dev.mapapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

// マップ画面（メイン画面）
public class MapSampleActivity extends MapActivity {
	/**
	 * The overlay's location callback writes _lat/_lon/_alt on the main thread, and the timer's
	 * thread reads them for the POST, so they are volatile.
	 */
	TrackingMyLocationOverlay	_myLocationOverlay;
	MapView						_mapView;
	MapController				_controller;
	/**
	 * Holds the pins for reply rows whose seventh column is "*".
	 */
	PinItemizedOverlay			_poPara;
	/**
	 * Holds the pins for every other reply row.
	 */
	PinItemizedOverlay			_poThermal;
	/**
	 * This is a daemon timer created in onCreate; onDestroy cancels it.
	 */
	Timer						_timer = null;
	volatile double				_lat = 0.0;
	volatile double				_lon = 0.0;
	volatile double				_alt = 0.0;
	/**
	 * Holds the last position that was posted; only the timer thread reads and writes it.
	 */
	double						_lastLat = 0.0;
	double						_lastLon = 0.0;
	/**
	 * Set in onResume and cleared in onPause; while it is false, the timer skips its ticks.
	 */
	volatile boolean			_active = false;
	/**
	 * Holds the settings from the launching intent, filled in by initParam.
	 */
	String						_devid = "";
	String						_area = "";
	String						_strong = "";
	String						_hist = "";
	String						_range = "";
	
	@Override
	protected boolean isRouteDisplayed() { return false; }	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("***", "onDestroy");
		// Cancelling stops any further ticks, but a tick that is already running still finishes.
		_timer.cancel();
	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("***", "onPause");
		_active = false;
		// Stops location updates while the screen is hidden, so _lat and _lon keep the last fix
		// until onResume enables updates again.
		_myLocationOverlay.disableMyLocation();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("***", "onRestart");
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("***", "onResume");
		_active = true;
		_myLocationOverlay.enableMyLocation();
	}
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("***", "onStart");
        
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("***", "onStop");
	}
	    

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // 画面準備
        _mapView = (MapView)findViewById(R.id.mapview);
        _controller = _mapView.getController();
        _controller.setZoom(17);

        // 現在位置
        _myLocationOverlay = new TrackingMyLocationOverlay(getApplicationContext(), _mapView);
        _myLocationOverlay.onProviderEnabled(LocationManager.GPS_PROVIDER);
        _myLocationOverlay.enableMyLocation();
        // The map is centred once, when the first fix arrives; after that, onLocationChanged
        // recentres it on every fix.
        _myLocationOverlay.runOnFirstFix(new Runnable() {
        	public void run() {
        		// 現在位置に画面を移動
        		_controller.animateTo(_myLocationOverlay.getMyLocation());
        	}
        });
        _mapView.getOverlays().add(_myLocationOverlay);

        _mapView.invalidate();
        
        // ＊＊起動パラメタをゲットし、初期設定
        initParam();
        
        // パラメタレイヤー
        Drawable pinPara = this.getResources().getDrawable(R.drawable.para);
        // Both layers use the same overlay class and differ only in their pin image.
        _poPara = new PinItemizedOverlay(pinPara);
        _mapView.getOverlays().add(_poPara);

        // サーマルレイヤー
        Drawable pinThermal = this.getResources().getDrawable(R.drawable.thermal);
        _poThermal = new PinItemizedOverlay(pinThermal);
        _mapView.getOverlays().add(_poThermal);

        // とりあえずテスト。
        GeoPoint pt1 = new GeoPoint(35681396,139766049);	// 東京駅
        // GeoPoint takes microdegrees, so 35681396 means 35.681396°. The first reply the timer
        // handles clears this test pin from both layers.
        _poPara.addPoint(pt1);
        _poThermal.addPoint(pt1);

        // タイマで定期的に呼び出す。
        _timer = new Timer(true);
        // The Handler is created on the main thread here, so the Runnables posted to it from the
        // timer run on the main thread.
        final Handler handler = new Handler();
        // The task first runs 2000 ms after scheduling and then every 6000 ms.
        _timer.schedule(new TimerTask() {
           public void run() {
                    // 定期処理
                	if (_active == false) {
                		// 非アクティブは無視。
                		return;
                	}
                	// Before the first fix, all four values are 0.0 and compare equal, so nothing
                	// is posted until a real position arrives.
                	if (_lastLat == _lat && _lastLon == _lon) {
                		// 前回と同じ場所には移動していないので、処理しない。
                		return;
                	}
                	// The new position is recorded before the request is sent, so if the request
                	// fails it is not repeated until the position changes.
                	_lastLat = _lat; _lastLon = _lon;
                	
                	// ＊＊ＨＴＴＰの処理
                	Log.d("posttest", "postします");
                	String ret = "";
                	URI url = null;

                	// サーバに接続
                	try {
	                	// The server address comes from the system property thermalmap.url; when
	                	// that property is not set, the default shown here is used.
	                	url = new URI(System.getProperty("thermalmap.url", "http://thermalmap.example/thermalmap"));
						Log.d("posttest", "URLはOK");
					} catch (URISyntaxException e) {
						e.printStackTrace();
						ret = e.toString();
					}

					// 今現在位置
					String slat = Double.toString(_lat);
					String slon = Double.toString(_lon);
					String salt = Double.toString(_alt);

					// パラメタをセット
                	HttpPost request = new HttpPost(url);
                	List<NameValuePair> post_params = new ArrayList<NameValuePair>();
                	post_params.add(new BasicNameValuePair("area", _area));
                	post_params.add(new BasicNameValuePair("devid", _devid));
                	post_params.add(new BasicNameValuePair("lat", slat));
                	post_params.add(new BasicNameValuePair("lon", slon));
                	post_params.add(new BasicNameValuePair("alt", salt));
                	// The values from here down are sent unchanged with every request: inc 0,
                	// automove on, int 5, output text, and empty large and demo.
                	post_params.add(new BasicNameValuePair("inc", "0"));
                	post_params.add(new BasicNameValuePair("strong", _strong));
                	post_params.add(new BasicNameValuePair("hist", _hist));
                	post_params.add(new BasicNameValuePair("range", _range));
                	post_params.add(new BasicNameValuePair("automove", "on"));
                	post_params.add(new BasicNameValuePair("large", ""));
                	post_params.add(new BasicNameValuePair("int", "5"));
                	post_params.add(new BasicNameValuePair("demo", ""));
                	post_params.add(new BasicNameValuePair("output", "text"));
                	try {
						// The form body is URL-encoded as UTF-8, so a user-edited name or an area
						// that was not converted to a romanized id can contain Japanese
						// characters.
						request.setEntity(new UrlEncodedFormEntity(post_params, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}

					// ＨＴＴＰ通信実行。
					DefaultHttpClient httpClient = new DefaultHttpClient();
					try {
						Log.d("posttest", "POST開始");
						// The response handler returns the body only for status 200; a 404 or any
						// other status returns null, and ret is then null as well.
						ret = httpClient.execute(request, new ResponseHandler<String>() { 
							@Override public String handleResponse(HttpResponse response) throws IOException {                    
								String str = null;
								Log.d("posttest", "レスポンスコード：" + response.getStatusLine().getStatusCode());
								switch (response.getStatusLine().getStatusCode()) {
									case HttpStatus.SC_OK:
										Log.d("posttest", "レスポンス取得に成功");
										str = EntityUtils.toString(response.getEntity(), "UTF-8");
										break;
									case HttpStatus.SC_NOT_FOUND:
										Log.d("posttest", "データが存在しない");
										break;
									default:
										Log.d("posttest", "通信エラー");
										break;
								}
								return str;
							}
						});
					} catch (IOException e) {
						Log.d("posttest", "通信に失敗：" + e.toString());
					} finally {
						// A new client is created on every tick, and shutting it down here
						// releases its connections.
						httpClient.getConnectionManager().shutdown();
					}
					// ＊＊ＨＴＴＰの受信結果を解析
					// The poll runs on the timer's thread, so the HTTP call does not block the UI.
					// The pins are set on the main thread.
					final String body = ret;
					handler.post(new Runnable() { public void run() {
					try {
						// The pins are cleared before parsing, so each reply replaces the previous
						// set. If body is null, split throws, and the exception is caught below,
						// so both layers are left empty.
						_poPara.clearPoint();
						_poThermal.clearPoint();
						
						// Each line of the body is one row, and its columns are separated by tabs.
						String lines[] = body.split("\n");
						for (int i=0; i<lines.length; i++)
						{
							String colums[] = lines[i].split("\t");

							// The return ends the whole Runnable, so rows after a short line are
							// not read; an empty body splits into one line with one column and
							// ends the parse here. A row with two to six columns throws at the
							// index reads below, and that exception also stops the loop.
							if (colums.length < 2) {
								// ＊＊最小２個はカラムがあるはず。
								return;
							}
							// Columns 3 and 4 hold latitude and longitude in degrees. Multiplying
							// by 1,000,000 and truncating to int gives microdegrees, so 35.681396
							// becomes 35681396.
							double lat = Double.parseDouble(colums[3]);
							double lon = Double.parseDouble(colums[4]);
							GeoPoint gp = new GeoPoint((int)(lat*1000000), (int)(lon*1000000));
							
							// タイプの種類なにかで処理分岐
							if (colums[6].equals("*"))
								_poPara.addPoint(gp);
							else
								_poThermal.addPoint(gp);
							
							Log.d("posttest", "マーカー追加：" + i);
						}
						
					} catch(Exception e) {
						// 解析失敗
						Log.d("posttest", "解析に失敗：" + e.toString());
					}				
					}});
           }
        }, 2000, 6000);	
    }
    
    // 起動パラメタを取得。
    private void initParam() {

        // 起動パラメタの変数化
        _devid = getIntent().getExtras().getString("devid");
        // Reads the five keys that FirstActivity puts into the intent.
        _area = getIntent().getExtras().getString("area");
        _strong = getIntent().getExtras().getString("strong");
        _hist = getIntent().getExtras().getString("hist");
        // The title below uses the area exactly as it was chosen. After that, five known area
        // names are replaced with the romanized ids the server uses, and any other area is sent
        // unchanged.
        _range = getIntent().getExtras().getString("range");
        
    	// タイトル文字列を設定
        setTitle("ThermalMap - " + _area + " - " + _devid);
        
    	// 英語のエリア文字列に変換。サーバと互換を取る。
    	if (_area.equals("朝霧"))
    		_area = "asagiri";
    	else if (_area.equals("筑波"))
    		_area = "tsukuba";
    	else if (_area.equals("赤岩"))
    		_area = "akaiwa";
    	else if (_area.equals("三筋"))
    		_area = "misuji";
    	else if (_area.equals("白馬"))
    		_area = "hakuba";
    	
    }

    // 参考：自分の現在位置へ画面を移動
    class TrackingMyLocationOverlay extends MyLocationOverlay {
    	/**
    	 * Keeps a reference to the map so each fix can recentre and redraw it.
    	 */
    	MapView mapView;
        public TrackingMyLocationOverlay(Context context, MapView map) {
            super(context, map);
            this.mapView = map;
        }

        @Override
        public void onLocationChanged(Location location) {
            super.onLocationChanged(location);
            // Recentres the map on every fix, converting degrees to the microdegrees that GeoPoint
            // uses.
            mapView.getController().animateTo(new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6)));
            // These writes go to the outer activity's fields, which the timer thread reads when it
            // builds the POST.
            _lat = location.getLatitude();
            _lon = location.getLongitude();
            _alt = location.getAltitude();
            mapView.invalidate();
        }
    }

}
