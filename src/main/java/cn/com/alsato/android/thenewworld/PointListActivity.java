/*
 * Shows a searchable list of the attraction points held by MapApplication.pointInfoManager, and
 * records the one the user taps. onCreate fills displayList from the shared point map and binds it
 * to the ListView through an ArrayAdapter. Each text change rebuilds that same list in place and
 * notifies the adapter. A tap stores a key built from the point's coordinates in
 * MapApplication.currentPoint and closes the screen, leaving the caller to read that shared value.
 */
package cn.com.alsato.android.thenewworld;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class PointListActivity extends SpecActivity{
    /**
     * Backing list owned by listAdapter; it is cleared and refilled in place, never replaced, so
     * the adapter keeps seeing the same object.
     */
    private ArrayList<PointInfoDTO> displayList=new ArrayList<PointInfoDTO>();
    private ArrayAdapter<PointInfoDTO> listAdapter;
    private EditText searchTextView;
    /**
     * Full point map from the manager, kept so every search can filter again from the complete set
     * rather than from the last result.
     */
    private Map<String,PointInfoDTO> contentMap; 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_list);
        
        contentMap=MapApplication.pointInfoManager.getMapInfo();
        
        // Only points whose type is INFOPOINT_TYPE_ATTRACTION are listed; their order follows the
        // map's key iteration order.
        Set<String> keys = contentMap.keySet();
        for (String key : keys)
        {
            PointInfoDTO curPoint=contentMap.get(key);
            if(curPoint.type==PointInfoManager.INFOPOINT_TYPE_ATTRACTION){
                displayList.add(curPoint);
            }
        }
    
        // ArrayAdapter renders each row from the item's toString(), using point_list_item as the
        // row layout.
        listAdapter = new ArrayAdapter <PointInfoDTO>(this,
                R.layout.point_list_item, displayList);

        ListView pointListView = (ListView) findViewById(R.id.point_list);
        pointListView.setAdapter(listAdapter);
        pointListView.setOnItemClickListener(clickItemListener);
        
        searchTextView=(EditText) findViewById(R.id.search_text);
        searchTextView.addTextChangedListener(changeWatcher);
        ImageView searchBtn=(ImageView) findViewById(R.id.go_search);
        searchBtn.setOnClickListener(searchBtnListener);
        
    }

    private View.OnClickListener searchBtnListener=new View.OnClickListener(){

        @Override
        public void onClick(View v) {
        }
      
    };
    
    private TextWatcher changeWatcher=new TextWatcher(){

        @Override
        public void afterTextChanged(Editable s) {
            
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Reads the field's whole current text rather than the callback arguments, so the
            // filter always reflects the full query.
            String textToSearch=searchTextView.getText().toString();
            displayList.clear();
            // An empty query restores the unfiltered attraction list, the same set onCreate
            // builds.
            if(textToSearch==null||textToSearch.length()==0){
                Set<String> keys = contentMap.keySet();
                for (String key : keys)
                {
                    PointInfoDTO curPoint=contentMap.get(key);
                    if(curPoint.type==PointInfoManager.INFOPOINT_TYPE_ATTRACTION){
                        displayList.add(curPoint);
                    }
                }
            }
            else{
                Set<String> keys = contentMap.keySet();
                for (String key : keys)
                {
                    PointInfoDTO curPoint=contentMap.get(key);
                    // Prefix match that is case-sensitive: with query "Pa", a title "Park" is kept
                    // but "park" and "Old Park" are not.
                    if(curPoint.type==PointInfoManager.INFOPOINT_TYPE_ATTRACTION&&curPoint.title.startsWith(textToSearch)){
                        displayList.add(curPoint);
                    }
                }
            }
            listAdapter.notifyDataSetChanged();
        }
      
    };
    
    private AdapterView.OnItemClickListener clickItemListener = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id){
            // position indexes displayList directly, which matches the rows because the adapter
            // shows that list unsorted.
            PointInfoDTO curPoint=displayList.get(position);
            // The key is the two coordinates' decimal strings joined with no separator, e.g.
            // pointX 12 and pointY 345 give "12345".
            String pointKey=String.valueOf(curPoint.pointX)+String.valueOf(curPoint.pointY);
            MapApplication.currentPoint=pointKey;
            finish();
        }
    };
}
