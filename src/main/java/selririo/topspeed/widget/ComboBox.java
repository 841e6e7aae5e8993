/*
 * Builds a one-line combo box as a horizontal row: an autocomplete text field, an optional add
 * button, then a drop-down arrow button. Suggestions live in an ArrayAdapter that is shared by the
 * text field, the add button and getSourceString. The add button moves the typed text into that
 * adapter, creating one if none exists yet. getSourceString joins the suggestions with semicolons.
 */
package selririo.topspeed.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import selririo.topspeed.C;
import selririo.topspeed.R;

import java.util.ArrayList;
import java.util.List;

public class ComboBox extends LinearLayout {
	
    /**
     * Read only during CreateChildControls, so constructors must set it before calling that
     * method; it cannot show or hide the button afterwards.
     */
    private boolean _showAddButton;
    /**
     * Null until setSuggestionSource runs, either called directly or from the first add click.
     */
    ArrayAdapter<String> source;
    private ImageButton _button;
    private ImageButton _addbutton;
    private AutoCompleteTextView _text;
    
    public ComboBox(Context context) {
        super(context);
        _showAddButton = false;
        CreateChildControls(context);
    }
    
    public ComboBox(Context context, boolean showAddButton) {
        super(context);
        _showAddButton = showAddButton;
        CreateChildControls(context);
    }
    
    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        _showAddButton = false;
        CreateChildControls(context);
	}

	private void CreateChildControls(Context context) {
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        _text = new AutoCompleteTextView(context);
        _text.setSingleLine();
        _text.setDropDownHeight(LayoutParams.WRAP_CONTENT);
        _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        		| InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

		// A weight of 1 lets the text field take all the width the buttons leave over.
		this.addView(_text, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1f));

        if (_showAddButton) {
            _addbutton = new ImageButton(context);
            _addbutton.setImageResource(R.drawable.plus);
            _addbutton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String val = _text.getText().toString().trim();
					try {
						// Empty and single-character entries are ignored, so "a" is not added but
						// "ab" is.
						if(val.length()>1){
							// With no adapter yet, one is created over a new empty list; otherwise
							// any equal entry is removed first, so adding "ab" twice keeps one
							// "ab", now last.
							if(source==null)
								setSuggestionSource(new ArrayList<String>());
							else
								source.remove(val);
							source.add(val);
							source.notifyDataSetChanged();
							_text.setText("");
						}
					} catch(Exception ex) {
						// Exceptions from the adapter are logged, not thrown, and the text field
						// is then left uncleared.
						Log.e(C.TAG, ex.getLocalizedMessage(),ex);
					}
				}
            });
        	this.addView(_addbutton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        }
        _button = new ImageButton(context);
   		_button.setImageResource(android.R.drawable.arrow_down_float);
   		_button.setOnClickListener(new OnClickListener() {
	    public void onClick(View v) {
        	// Shows the adapter's suggestions even when the field's text would not trigger the
        	// drop-down.
        	_text.showDropDown();
        }
    	});
    	this.addView(_button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setSuggestionSource(List<String> values) {
		// Replaces any earlier adapter, so suggestions added through the add button are dropped.
		source = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, values);
		source.notifyDataSetChanged();
		_text.setAdapter(source);
	}
	
	public String getSourceString()
	{
		// Each item gets a trailing ";" and the last one is cut off, so ["ab", "cd"] gives
		// "ab;cd;" and then "ab;cd".
		if(source!=null && source.getCount() >0){
			String val = "";
			int counts = source.getCount();
			for (int i = 0; i < counts; i++) 
				val += source.getItem(i)+";";
			
			if(val.length() > 1)
				val = val.substring(0,val.length() -1 );
			
			return val;
		}
		return "";
	}

	public String getText() {
		return _text.getText().toString();
	}
	
	public void setText(String text) {
		_text.setText(text);
	}
}
