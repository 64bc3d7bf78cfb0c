/*
 * Collects the tracking settings on a start screen and hands them to MapSampleActivity. onCreate
 * fills the name box with a generated default and loads each of the four spinners from its own
 * array resource. Pressing the OK button reads the name and the four current selections and passes
 * them as string extras to the map screen. onCreate must run before onClick, because onClick reads
 * the view fields that onCreate sets.
 */
package jp.co.ralralia.dev.mapapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

// 設定画面
public class FirstActivity extends Activity implements View.OnClickListener {
	private Spinner		_areaSpinner;
	private Spinner		_strongSpinner;
	private Spinner		_histSpinner;
	private Spinner		_rangeSpinner;
	private EditText	_devidEdit;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("***MyInfo", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first);
        
        // ユーザーIDを生成
        long m = System.currentTimeMillis();
        // Subtracting the value truncated to whole thousands leaves only the millisecond part,
        // from 0 to 999; for example 1234567 becomes 567, so the default name is "Name567".
        m = m - (m / 1000 * 1000);
        _devidEdit = (EditText)findViewById(R.id.editText1);
        _devidEdit.setText("Name" + m);
        
        // エリアを選択できるようにする。
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.area_array, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Each spinner shows the entries of its own array resource; nothing is read from the
		// spinners until onClick.
		_areaSpinner = (Spinner)findViewById(R.id.spinner1);
		_areaSpinner.setAdapter(adapter1);
		
        // 強度分解を選択できるようにする。
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.strong_array, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_strongSpinner = (Spinner)findViewById(R.id.spinner2);
		_strongSpinner.setAdapter(adapter2);
		
        // ひすとりを選択できるようにする。
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this, R.array.hist_array, android.R.layout.simple_spinner_item);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_histSpinner = (Spinner)findViewById(R.id.spinner3);
		_histSpinner.setAdapter(adapter3);
		
        // 注目範囲を選択できるようにする。
        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(this, R.array.range_array, android.R.layout.simple_spinner_item);
		adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_rangeSpinner = (Spinner)findViewById(R.id.spinner4);
		_rangeSpinner.setAdapter(adapter4);
        
        
        // イベントリスナーを登録する
        Button btnGotoSub = (Button)findViewById(R.id.button1);
        // The activity is the listener, and only button1 is registered in this class, so onClick
        // only receives that button.
        btnGotoSub.setOnClickListener(this);
        
    }

    // ボタンイベントを受ける。
	@Override
	public void onClick(View v) {
    	Log.d("MyInfo", v.getId() + v.toString());
    	
    	// The cast holds because the only registered view is a Button.
    	Button b = (Button)v;
    	Log.d("MyInfo", "Button");
    	try {
    		if (b.getId() == R.id.button1) {
    			// ＊＊ＯＫボタンならば
    			
    			// 設定内容を取得し、
    			String devid = _devidEdit.getText().toString();
    			// The adapter items come from a string array resource as CharSequence values, and
    			// the cast to String relies on them being plain strings.
    			String area = (String)_areaSpinner.getSelectedItem();
    			String strong = (String)_strongSpinner.getSelectedItem();
    			String hist = (String)_histSpinner.getSelectedItem();
    			String range = (String)_rangeSpinner.getSelectedItem();
    			
    			// 次画面に引き渡す。
                Intent intent = new Intent(FirstActivity.this, MapSampleActivity.class);
                // These five keys must match the ones read in MapSampleActivity.initParam.
                intent.putExtra("devid", devid);
                intent.putExtra("area", area);
                intent.putExtra("strong", strong);
                intent.putExtra("hist", hist);
                intent.putExtra("range", range);
                startActivity(intent);
        		Log.i("MyInfo", "Start activity ok");
    		}
        } catch(Exception e) {
        	// 画面遷移でエラー発生した場合。
    		Log.d("MyInfo", "Error", e);
    		// Any exception while reading the settings or starting the map screen is logged, and
    		// the user stays on this screen.
    		return;
    	}
	}	
    
}
