/*
 * Runs the finger-drawing screen: a toolbar of image buttons changes pen colour, stroke width,
 * brush mode, eraser, stamp and background on a DrawMyView, and each change is appended as a text
 * line to SharedDrawState.drawLog. Undo deletes lines from the end of that log and then asks the
 * view to redraw. onCreate puts most toolbar buttons into one array that a single listener handles
 * by index, restores the saved preferences and writes the log header with initDrawLog.
 * onWindowFocusChanged then measures the canvas and may open the background chooser. Saving writes
 * the log to a file and zips it, then stores the zip with a JPEG thumbnail in the AppUID table and
 * a full JPEG in the drawing folder. It also renames the unsaved 'tmp' icon rows to the new record
 * name.
 */
package your.leellc.stamp.draw;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FingerDrawActivity extends Activity {
		
		//View
	ImageView backColorView;
	DrawMyView drawView;
	TableRow topRow,bottomRow;
	LinearLayout currentPanel;	
	ScrollView penScroll;
	ImageButton undoButton;	
	
		//int
	int loopIndex, specialStart;
	/**
	 * Height in pixels of the bottom toolbar row, measured in onWindowFocusChanged; it is
	 * subtracted from the canvas height and cut off the bottom of every captured bitmap.
	 */
	float bottomHeight; 

		//boolean	 
	private boolean returningFromPicker;
	
		//String
	private String rootDir;
	private String drawDir;
	
		//instance
	private AdView adView;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private Uri selectedImageUri;
    TableLayout colorTable;
    /**
     * One slot per toolbar button, 47 in all: 0–12 are fixed colours, 13 opens the custom colour
     * dialog, specialStart (14) is save, and specialStart+1 to +32 are the width, panel, stamp,
     * brush, eraser, background and trash buttons. toolClick branches on a button's slot, so its
     * position here decides what it does, and every slot must be filled before listeners are
     * attached.
     */
    ImageButton buttons[]=new ImageButton[47];
    Intent sealIntent;
	
	/**
	 * Table of saved drawings: insertRecord adds rows to it and saveDrawing deletes the edited row
	 * by _id.
	 */
	private static String TABLE_NAME="AppUID";
				
	// Tool button backgrounds (normal / selected)
	int colorBgResIds[]={R.drawable.width_bg1,R.drawable.width_bg2,R.drawable.width_bg3,R.drawable.width_bg4,R.drawable.width_bg5,R.drawable.width_bg6,R.drawable.width_bg7};
	/**
	 * Parallel to colorBgResIds: slot k is the highlighted variant of the same button, shown for
	 * the currently chosen width; both need seven entries for the seven width buttons.
	 */
	int altBgResIds[]={R.drawable.width_bg1_on,R.drawable.width_bg2_on,R.drawable.width_bg3_on,R.drawable.width_bg4_on,R.drawable.width_bg5_on,R.drawable.width_bg6_on,R.drawable.width_bg7_on};
	// Background of the selected brush button
	static final int BLUE_BUTTON = 0xFF66CCFF;
	
	/**
	 * Returns true, so touches on the panels and the bottom row are consumed there and go no
	 * further.
	 */
	private View.OnTouchListener consumeTouch=new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	
	/**
	 * Any touch on the canvas hides every pop-up panel and the top row; returning false leaves the
	 * event unconsumed, so the drawing view still handles the same touch.
	 */
	private View.OnTouchListener panelHideTouch=new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			currentPanel=(LinearLayout)findViewById(R.id.LayoutStroke); 
			currentPanel.setVisibility(View.INVISIBLE);
			currentPanel=(LinearLayout)findViewById(R.id.layBrush); 
			currentPanel.setVisibility(View.GONE);
			topRow.setVisibility(View.GONE);
			currentPanel=(LinearLayout)findViewById(R.id.layClear); 
			currentPanel.setVisibility(View.INVISIBLE);
			penScroll.setVisibility(View.GONE);

			return false;
		}    	
    };
    
	/**
	 * Handles the two buttons kept outside the buttons array. Each click first clears
	 * selectionMode; stamp-delete turns it back on and hides the clear panel, and undo calls
	 * undoLastStroke.
	 */
	private View.OnClickListener buttonClick=new View.OnClickListener() {

		public void onClick(View v) {
			
            drawView.selectionMode = false;	
			switch(v.getId()){
				case R.id.imgbtnStampDel: 					
					drawView.selectionMode = true;
					currentPanel=(LinearLayout)findViewById(R.id.layClear);
					currentPanel.setVisibility(View.INVISIBLE);					
					break;
				case R.id.imgbtnUndo1: 
					undoLastStroke();
					break;
			}
		}    	
    };
    
    /**
     * Single listener for all 47 slots: it finds the clicked view's slot and branches on its
     * offset from specialStart. Before branching it records which panels were visible and hides
     * them all, so pressing a panel's button while that panel is open leaves it closed, making
     * those buttons toggles.
     */
    private View.OnClickListener toolClick=new View.OnClickListener() {

		@SuppressLint("ParserError")
		public void onClick(View v) {
			// color[i] belongs to swatch slot i; only 0–12 are applied directly, because slot 13
			// opens the dialog. penWidths[k] belongs to width button specialStart+1+k, e.g. slot
			// specialStart+4 gives penWidths[3] = 6.
			int i,j,k,color[]={
								Color.BLACK,Color.RED,0xFFFAFF09,Color.BLUE, Color.GREEN,0xFF9900CC,0xFFFF6600,
								0xFF009933,0xFF996633,0xFF00FFFF,Color.MAGENTA,0xFFAAAAAA,Color.WHITE,0xFFFFCC99
								};
			int penWidths[] = {1,2,3,6,12,18,24};
	
			drawView.selectionMode = false;
			boolean clearShown, strokeWidthShown,brushShown;
			currentPanel=(LinearLayout)findViewById(R.id.layClear); 
			clearShown = currentPanel.getVisibility()==View.VISIBLE;
			currentPanel.setVisibility(View.INVISIBLE);			
			currentPanel=(LinearLayout)findViewById(R.id.LayoutStroke);
			strokeWidthShown = currentPanel.getVisibility()==View.VISIBLE;
			currentPanel.setVisibility(View.INVISIBLE);
			currentPanel=(LinearLayout)findViewById(R.id.layBrush); 
			brushShown = currentPanel.getVisibility()==View.VISIBLE;			
			currentPanel.setVisibility(View.GONE);
			boolean penColorShown=penScroll.getVisibility()==View.VISIBLE;
			penScroll.setVisibility(View.GONE);
			
			topRow.setVisibility(View.GONE); 
								
			// If no slot matched, i ends at 47, past specialStart+32 = 46, so none of the branches
			// below runs.
			for(i=0;i<buttons.length;i++)
			    if(buttons[i].getId()==v.getId()) break;
			
				// Slots up to specialStart cover save, the colour dialog one slot below it, and
				// the fixed colours, and the swatch backgrounds are first made transparent. A
				// fixed colour goes to the indicator, to the paint and log through setPenColor,
				// and to "pencolor3" so onCreate restores it.
				if(i<=specialStart){
				    for(k=0;k<specialStart;k++) buttons[k].setBackgroundColor (Color.TRANSPARENT);	
				    if(i==specialStart) 
				    	confirmSave();
				    else if(i==specialStart-1)
				       showPenColorDialog(getResources().getString(R.string.str_pencolor));
				    else {
					   AppState.penIndex=i;
					   backColorView.setBackgroundColor(color[i]);
					   setPenColor(color[i]); 
					   prefsEditor.putInt("pencolor3",color[i]);
					   prefsEditor.commit();	
				    }	    
				}
				else if(i==specialStart+8) 
				{
					// The stroke panel returns from stamp mode (9) to the remembered brush first;
					// if the panel was already open, the early return also skips showing the top
					// row.
					restoreBrushFromStamp();
					currentPanel=(LinearLayout)findViewById(R.id.LayoutStroke);
					if(!strokeWidthShown) 
					  currentPanel.setVisibility(View.VISIBLE);
					else	
					  return;	
				}
				else if(i>specialStart && i<specialStart+8) {
					// All seven width buttons get their normal backgrounds before the chosen one
					// is highlighted. Example: i = specialStart+5 gives index 4, width
					// penWidths[4] = 12 and background altBgResIds[4].
					for(k=specialStart+1;k<=specialStart+7;k++) buttons[k].setBackgroundResource(colorBgResIds[k-specialStart-1]) ;
					setStrokeWidthValue(penWidths[i-specialStart-1]); 
					buttons[i].setBackgroundResource(altBgResIds[i-specialStart-1]);
				}	
				else if(i>=specialStart+12 && i<=specialStart+16){
					colorTable.setVisibility(View.VISIBLE);
				}	
				else if(i==specialStart+17) {
					// Opening the brush panel first leaves the eraser (7) or stamp (9) for the
					// remembered brush.
					restoreBrushFromEraser();
					currentPanel=(LinearLayout)findViewById(R.id.layBrush); 
					if(!brushShown) 
					  currentPanel.setVisibility(View.VISIBLE);
				}	
				else if(i>=specialStart+18 && i<=specialStart+29){
					// Slots +18 to +24 give modes 0 to 6, +25 gives 8 and +26 to +29 give 10 to
					// 13; 7 and 9 are never chosen here because the eraser and stamp use them. The
					// new mode is logged as a "B" line and stored under "brushcolor3", and the
					// blue highlight moves to the pressed button.
					if(i==specialStart+25) 
					   drawView.mode=8;
					else if(i==specialStart+26) 
						   drawView.mode=10;
					else if(i==specialStart+27) 
						   drawView.mode=11;	
					else if(i==specialStart+28) 
					       drawView.mode=12;
					else if(i==specialStart+29) 
					       drawView.mode=13;
					else drawView.mode=i-specialStart-18;
					
					SharedDrawState.drawLog.append("B "+drawView.mode +"\n"); 
					
					prefsEditor.putInt("brushcolor3", drawView.mode); 
					prefsEditor.commit();
					
					for(j=specialStart+18;j<=specialStart+29;j++) buttons[j].setBackgroundColor(Color.TRANSPARENT);
					buttons[i].setBackgroundColor(BLUE_BUTTON); 					
				}	
				else if(i==specialStart+30){ 
					// eraser; remember the brush unless the stamp mode or the eraser is active
					if( drawView.mode != 9 && drawView.mode != 7 )	
					    drawView.strokeStyle = drawView.mode;
					// Like a brush change, the switch to the eraser is recorded as a "B" line in
					// the log.
					drawView.mode=7;
					SharedDrawState.drawLog.append("B "+drawView.mode +"\n");
				}
				else if(i==specialStart+31) { 
					// Marks the request as coming from the toolbar: chooseBackground then opens
					// the picker even when a picture is already set, and onActivityResult, which
					// runs before onResume clears this flag, keeps the current log.
					returningFromPicker = true;
					chooseBackground();
				}	
				else if(i==specialStart+32) { 
					confirmClear();
				}	
				else if(i==specialStart+9) { 
					currentPanel=(LinearLayout)findViewById(R.id.layClear);
					if(!clearShown) 
					  currentPanel.setVisibility(View.VISIBLE);
					else	
					  return;	
				}		
				else if(i==specialStart+11){ 
					restoreBrushFromEraser();
					if(!penColorShown) penScroll.setVisibility(View.VISIBLE);
				}	
				else if(i==specialStart+10) {
					// sealPending tells onRestart that SealActivity was opened from here. Mode 9
					// is set and logged only if it isn't active already, and the current brush is
					// remembered unless it is the eraser.
					SharedDrawState.sealPending = true;
					if( drawView.mode != 9 ) {
						if( drawView.mode != 7 )	
					        drawView.strokeStyle = drawView.mode;
						drawView.mode=9; 
						SharedDrawState.drawLog.append("B "+drawView.mode +"\n");
					}
					startActivity(sealIntent);
				}	
				
				// only the panels opened above bring back the top row
				if(i==specialStart+8 || i==specialStart+9)
					topRow.setVisibility(View.VISIBLE);	
		}    	
    };

    /**
     * Colour picker for the background: the chosen colour is stored under "bgcolor3" and written
     * over the log's second line, which initDrawLog fills with the "f" line.
     */
    private void showBackgroundColorDialog(String message){
		ColorPickerDialog dialog=new ColorPickerDialog(this, 
				drawView.backgroundColor,
                message,
                new ColorPickerDialog.ColorPickListener() {
                    
                    public void onColorPicked(int color) {
                    	drawView.backgroundColor = color;
                    	prefsEditor.putInt("bgcolor3", drawView.backgroundColor);
                    	prefsEditor.commit();
                    	
                    	// replace the background line ("f ...") of the log
                    	int[] argb = FingerDrawActivity.splitArgb(drawView.backgroundColor);
                    	// Example: a log starting "V 3000\nf 255 255 255 255\n" gives startIndex 6
                    	// and endIndex at the newline ending the f line; the delete removes
                    	// characters 7 through that newline and the new f line is inserted at 7.
                    	int startIndex = SharedDrawState.drawLog.indexOf("\n", 0);
                    	int endIndex = SharedDrawState.drawLog.indexOf("\n", startIndex+1);
                    	SharedDrawState.drawLog.delete(startIndex+1,endIndex+1 );
                    	SharedDrawState.drawLog.insert(startIndex+1, "f "+argb[0]+" "
                                          +argb[1]+" "+argb[2]+" "+argb[3]+"\n");
                    	
                    	drawView.updateBackground();
                    	drawView.redraw();
                    	}
                }
        );
		dialog.show();
    }

	/**
	 * Opens starting from the current paint colour; the result goes through setPenColor, so only a
	 * real change is logged, and it is stored under "pencolor3".
	 */
	private void showPenColorDialog(String message){
		ColorPickerDialog dialog=new ColorPickerDialog(this, 
				drawView.blackPaint.getColor(),
                message,
                new ColorPickerDialog.ColorPickListener() {
                    
                    public void onColorPicked(int color) {
                    	backColorView.setBackgroundColor(color);
						setPenColor(color);
                    	prefsEditor.putInt("pencolor3",color);
						prefsEditor.commit();
                    	}
                }
        );
		dialog.show();
    }
	
	/**
	 * Reads the stream to its end into memory through copyStream; the stream is left open, and
	 * saveDrawing closes it.
	 */
	public static byte[] readAllBytes(InputStream inputStream) throws IOException {
	    ByteArrayOutputStream bo = new ByteArrayOutputStream();
	    FingerDrawActivity.copyStream(inputStream, bo);
	    return bo.toByteArray();
	}
	  
	 /**
	  * After confirmation, empties the log and rebuilds its header from the current background,
	  * pen, width and brush, and deletes the unsaved 'tmp' icon rows. Because the log is then
	  * empty, initDrawLog takes its first branch even in edit mode and writes "V 3000".
	  * setCancelable(false) means only the two buttons close the dialog.
	  */
	 private void confirmClear() {
		 
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(FingerDrawActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog));
	        builder.setCancelable(false); 
			builder.setTitle(null); 
			builder.setMessage(getResources().getString(R.string.str_drawclear)); 			
			builder.setNegativeButton(getResources().getString(R.string.str_cancel), new android.content.DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
			builder.setPositiveButton(getResources().getString(R.string.str_OK), new android.content.DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	SharedDrawState.drawLog.delete(0, SharedDrawState.drawLog.length());
	            	initDrawLog();
	            	drawView.updateBackground();
	            	DBHelper.database.execSQL("DELETE FROM IconPOS WHERE Filename = 'tmp'");            	
	                dialog.dismiss();
	            }
	        });			
	        builder.show();	
	 }
	 
	 private void undoLastStroke(){
		 
		 int j,start,endOfLine,startOfLine;
		 boolean backgroundRemoved=false;
		 // Example: a five-line header followed by "P …" and "W 12": the first pass deletes the W
		 // line, the second deletes P and sets backgroundRemoved, and the third finds only the
		 // header and stops.
		 do {				
			 
			// The last line spans start+1 to endOfLine: startOfLine lands on the final newline and
			// start on the newline before it; startOfLine is then reused to count newlines further
			// back.
			endOfLine = SharedDrawState.drawLog.length()-1;
			startOfLine = SharedDrawState.drawLog.lastIndexOf("\n",endOfLine);
			start = SharedDrawState.drawLog.lastIndexOf("\n",startOfLine-1);
			startOfLine = SharedDrawState.drawLog.lastIndexOf("\n",start-1);
			
			// stop when only the log header is left
			for(j=0;j<5 && startOfLine>0;j++) 
				 startOfLine=SharedDrawState.drawLog.lastIndexOf("\n",startOfLine-1);
			// j counts the newlines found further back, at most five. With a five-line log ("V",
			// "f", "C", "W", "B") j reaches 3 and undo stops, so the header's lines stay.
			if(j<4) break; 
			
			// The first character of the last line is its one-letter command code.
			String command= SharedDrawState.drawLog.substring(start+1, start+2);
			
			// A T line is removed together with everything back to the nearest earlier 'S'
			// character, since start is moved to just before it.
			if(command.equals("T")) 
			  start = SharedDrawState.drawLog.lastIndexOf("S",start-1)-1;
			
			// remove trailing state lines and exactly one drawing command
			if(command.equals("T") || command.equals("P") || command.equals("I") || command.equals("E")){
			     // The first drawing command found is deleted and sets backgroundRemoved; meeting
			     // a second one ends the loop before deleting it. State lines between the two
			     // commands are therefore removed as well.
			     if (backgroundRemoved) break; 
                 backgroundRemoved = true;
                 if(command.equals("I"))
            	   DBHelper.database.execSQL("DELETE FROM IconPOS WHERE Filename = 'tmp' AND IconNum =?",
            			   new Object[]{SharedDrawState.drawLog.substring(start+1, endOfLine)});
			}
			
		    // Deletes the line including its newline, so the log still ends in '\n' for the next
		    // pass.
		    SharedDrawState.drawLog.delete(start+1, endOfLine+1);
			
		 }while (true);
		 
		drawView.redraw(); 
	}
	 
	/**
	 * Logs only a real change, so repeated picks of the same colour add no lines. Example:
	 * 0xFF009933 becomes "C 255 0 153 51".
	 */
	private void setPenColor(int color){		 
		 
		if(drawView.blackPaint.getColor() != color){
			drawView.blackPaint.setColor(color);
			int[] argb = FingerDrawActivity.splitArgb(drawView.blackPaint.getColor());
			SharedDrawState.drawLog.append("C "+argb[0]+" "+argb[1]+" "+argb[2]+" "+argb[3]+"\n");
		 }
	}

	/**
	 * Like setPenColor, logs only a change, with the width truncated to an int, e.g. "W 6".
	 */
	private void setStrokeWidthValue(int width){
		 
		 if(drawView.blackPaint.getStrokeWidth()!=width){
			 drawView.blackPaint.setStrokeWidth(width);
			 SharedDrawState.drawLog.append("W "+(int)drawView.blackPaint.getStrokeWidth() + "\n");
		 } 		 	
	}
	
	/**
	 * Uses the app's external files folder when storage is mounted and permission is granted, and
	 * internal storage otherwise, and publishes the paths in SharedDrawState. mkdir creates one
	 * level only, so rootDir is made before its background subfolder.
	 */
	private void initDirectories()
	{
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && hasStoragePermission()){
            rootDir   = getExternalFilesDir(null) + "/FingerDrawStamp"; 
            drawDir   = getExternalFilesDir(null) + "/StampDraw"; 
        }
        else{
            rootDir   = getFilesDir() + "/FingerDrawStamp";
            drawDir   = getFilesDir() + "/StampDraw";
        }
		SharedDrawState.rootPath = rootDir;
		SharedDrawState.backgroundPath = SharedDrawState.rootPath + "/background";  
		
		File dir ;
	
		dir  = new File(rootDir); 
		if(!dir.exists()) dir.mkdir();
		dir  = new File(drawDir); 
		if(!dir.exists()) dir.mkdir();
		dir = new File(SharedDrawState.backgroundPath);
		if(!dir.exists()) dir.mkdir();
	}

	/**
	 * Writes the picked picture as JPEG at quality 90 into the background folder. insertRecord
	 * calls it only when hasPickedImage is set, which onActivityResult sets only after a bitmap
	 * was loaded.
	 */
	private void saveBackgroundImage(String filename) {
		
		 FileOutputStream fos = null;  
		 String picPath = SharedDrawState.backgroundPath + "/"+filename;
		 try {
		 fos = new FileOutputStream(picPath);
		 SharedDrawState.pickedBitmap.compress(Bitmap.CompressFormat.JPEG, 90,fos);
		 fos.close();
		 } catch (IOException e) {
		 Log.e("combineImages", "problem combining images", e);
		 }		
	}
	
    /**
     * Captures the view through a freshly rebuilt drawing cache, crops bottomHeight pixels off the
     * bottom (e.g. 1080×1700 with a 200-pixel bar gives 1080×1500) and writes a JPEG at quality 90
     * to drawDir. It then sends a media-scan broadcast for the file and shows its path.
     */
    private void saveDrawingImage(String filename){ 
		
		FileOutputStream fos = null;
		
		File file = new File(drawDir+"/"+filename); 
		
			try {             
			      fos = new  FileOutputStream(file);
		     }catch (FileNotFoundException e) {
			      e.printStackTrace();
		     }	
			
			drawView.setDrawingCacheEnabled(false);  
			drawView.destroyDrawingCache();
			drawView.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(drawView.getDrawingCache());
			drawView.setDrawingCacheEnabled(false);
			
			bitmap = Bitmap.createBitmap(bitmap, 0,0,bitmap.getWidth(), (int)(bitmap.getHeight()-bottomHeight));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			
			try {
				fos.close();
			} catch (IOException e) {
					e.printStackTrace();
			}
			 
			scanMediaFile(drawDir+"/"+filename); 
			
			Toast toast = Toast.makeText(getApplicationContext(), "Save to " + drawDir+"/"+filename, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 90);   
			toast.show();  
	}
	
	/**
	 * Returns from the eraser (7) or stamp (9) to the brush stored in strokeStyle and logs it;
	 * other modes are left as they are.
	 */
	private void restoreBrushFromEraser(){
		
		if (drawView.mode == 7 || drawView.mode == 9) {
			drawView.mode=drawView.strokeStyle;
			SharedDrawState.drawLog.append("B "+drawView.mode +"\n");
		}
	}

	/**
	 * Like restoreBrushFromEraser but leaves only stamp mode, so the eraser stays active.
	 */
	private void restoreBrushFromStamp(){
		if (drawView.mode == 9) {
			drawView.mode=drawView.strokeStyle;
			SharedDrawState.drawLog.append("B "+drawView.mode +"\n");
		}
	}
	
	/**
	 * Writes the log to ICEdrawfile.db, zips it into try.zip, captures a thumbnail and passes both
	 * byte arrays to insertRecord. It returns false on the first failure, and only after success
	 * is the log reset to a fresh header.
	 */
	private boolean saveDrawing() {

		String[] entries = new String[1];
		
		FileOutputStream fileOut = null;
		try {              			
			fileOut = new FileOutputStream(rootDir+"/ICEdrawfile.db");
	    } catch (FileNotFoundException e) {
		       e.printStackTrace();
		       return false;
	    }	
		
		BufferedOutputStream buffered = new BufferedOutputStream(fileOut);
		DataOutputStream out =new DataOutputStream(buffered);
		
		try {
			out.writeBytes(SharedDrawState.drawLog.toString());
			out.close();
			
			entries[0] = rootDir+"/ICEdrawfile.db";
			ZipArchiver zip = new ZipArchiver(entries, rootDir+"/try.zip");
			zip.zip(); 
			
		}catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			
			drawView.setDrawingCacheEnabled(false); 
			drawView.destroyDrawingCache();
			drawView.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(drawView.getDrawingCache());
			drawView.setDrawingCacheEnabled(false);
			bitmap = Bitmap.createBitmap(bitmap, 0,0,bitmap.getWidth(), (int)(bitmap.getHeight()-bottomHeight));
			// Thumbnail size: e.g. screenWidth 1080 and screenHeight 1500 give 354×500.
			bitmap = Bitmap.createScaledBitmap(bitmap,SharedDrawState.screenWidth/3-6 , SharedDrawState.screenHeight/3, true);

			ByteArrayOutputStream outputPhoto=new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputPhoto);
			byte[] photo=outputPhoto.toByteArray();
			
			FileInputStream fileInputStream = new FileInputStream(rootDir+"/try.zip");
			
			BufferedInputStream bufferedInputStream=new BufferedInputStream(fileInputStream);
			DataInputStream dataInputStream =new DataInputStream(bufferedInputStream);
			byte[]data=FingerDrawActivity.readAllBytes(dataInputStream);
			dataInputStream.close();
			  
			// In edit mode the old row and its background and JPEG files are removed before the
			// insert, so the edited drawing is stored as a new record with a new name.
			if(SharedDrawState.editMode==1){
				DBHelper.database.delete(TABLE_NAME, "_id=" +SharedDrawState.recordId, null);
				File file= new File(SharedDrawState.backgroundPath +"/"+SharedDrawState.recordName +".alm");						

				if(file.exists()) 
					 file.delete(); 
				file = new File(drawDir +"/"+SharedDrawState.recordName +".jpg");						

				if(file.exists()) 
					 file.delete(); 
			}
			// Any failure up to here returns false before the log is reset, and the drawing stays open.
			insertRecord(photo,data); 
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		initDrawLog();
		drawView.updateBackground();			
		return true;
	}
	
	/**
	 * Background modes 0 and 2 use the colour dialog and mode 1 opens the image picker with
	 * request code 2. The picker is skipped when a picture is already loaded and the call didn't
	 * come from the toolbar button, as on the call from onWindowFocusChanged.
	 */
	private void chooseBackground() {

		switch(SharedDrawState.backgroundMode){
		case 0: 
		case 2: 
			showBackgroundColorDialog(getResources().getString(R.string.str_bgcolor));
			break;
		case 1:   
			if(SharedDrawState.hasPickedImage && !returningFromPicker) return;
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
			break;
		}
	}
    /**
     * Copies until read returns -1 and returns the total. Example: 80000 bytes usually take reads
     * of 35000, 35000 and 10000, but read may return fewer bytes per call.
     */
    public static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        long bytesCopied =0;
        int BUFFER_SIZE=35000;
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytes;
        while ((bytes = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytes);
            bytesCopied += bytes;
        }
        return bytesCopied;
    }

	/**
	 * ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index the new JPEG so gallery apps
	 * can list it.
	 */
	private void scanMediaFile(String photoPath) {

	    Intent mediaScanIntent = new Intent(
	            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(photoPath);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    sendBroadcast(mediaScanIntent);
	}		
	
	//SharedPreference
 	private void loadSettings()
	{
		// editMode 1 makes onCreate load the previous log and saveDrawing replace the old record;
		// backgroundMode 0 or 2 uses a colour and 1 a picture. onCreate reads both before it uses
		// them.
		SharedDrawState.editMode = prefs.getInt("globalC_Mode",0);
 		SharedDrawState.backgroundMode = prefs.getInt("globalC_bgmode",0); 		
	}		
 	
 	/**
 	 * Example: 0xFF66CCFF gives [255, 102, 204, 255], in the order the "f" and "C" log lines print
 	 * them.
 	 */
 	public static int[] splitArgb(int color) { 
 	    int[] argb = new int[4]; 
 	    argb[0] = (color >> 24) & 0xFF; 
 	    argb[1] = (color >> 16) & 0xFF;  
 	    argb[2] = (color >> 8) & 0xFF;   
 	    argb[3] = (color >> 0) & 0xFF; 
 	    return argb; 
 	} 
			
	/**
	 * Replaces the log with the file's contents. A missing file leaves the log empty, and
	 * initDrawLog then writes a fresh header.
	 */
	public void loadDrawingFile(String rootDir) {
		
		SharedDrawState.drawLog.delete(0, SharedDrawState.drawLog.length());
		File file = new File(rootDir);
		if(!file.exists()){ 
			System.out.println("[FILE READ ERROR] FILE NOT EXIST");
			return;
		}
		FileInputStream fis= null;
		try {
			fis = new FileInputStream(file);
			int ch;
			// Each byte becomes one char, so the log text holds the file's bytes one to one.
			while ((ch = fis.read()) != -1)
				SharedDrawState.drawLog.append((char) ch);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} 
		catch (IOException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Keeps the aspect ratio and lets the side that exceeds its limit most set the scale. Example:
	 * 2000×1000 into 1080×1600 gives ratios 1.85 and 0.625, so the width is 1080 and the height
	 * floor(1000/1.85) = 540.
	 */
	public Bitmap scaleToFit(Bitmap pic, int maxWidth, int maxHeight) {
		   
		int width = pic.getWidth();
		int height = pic.getHeight();
		
        if (width <= maxWidth && height <= maxHeight) { // if image already smaller than the required dimensions
        return pic;
        }
        // compute scaling factors to fit the new height and width, respectively
        float scaleWidth = (float)width/maxWidth; 
        float scaleHeight = (float)height/maxHeight;
        float scaleFactor; 
		int newWidth, newHeight;
		
		// scale according to the larger of the two for best fit
		if (scaleWidth > scaleHeight) {
		    scaleFactor = scaleWidth;	
		    newWidth = maxWidth;
		    newHeight = (int)Math.floor(height/scaleFactor);
		} else {
		    scaleFactor = scaleHeight;	
		    newHeight = maxHeight;
		    newWidth = (int)Math.floor(width/scaleFactor);
		}
		pic = Bitmap.createScaledBitmap(pic, newWidth, newHeight, true);
		return pic; 		
	}

	/**
	 * Rotates about the origin through a Matrix; createBitmap shifts the result into view, so for
	 * 90 degrees width and height swap.
	 */
	public Bitmap rotateBitmap(Bitmap source, int angle)
	{
	      int width = source.getWidth();
	      int height = source.getHeight();
	      
	      Matrix matrix = new Matrix();
	      matrix.postRotate(angle);
	      return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
	}  
	
	  /**
	   * Ignores cancelled results and releases any previous picture before loading the new one. If
	   * loading fails, the flag is cleared and an error toast is shown.
	   */
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    if(resultCode != RESULT_OK) return;
	    
	    if(SharedDrawState.pickedBitmap != null){			
			SharedDrawState.pickedBitmap.recycle();
			SharedDrawState.pickedBitmap = null;
		}
	    boolean getImageError = false;	     
	    if(requestCode==2){
	    	selectedImageUri = data.getData();			
			try {
				SharedDrawState.pickedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
				getImageError = false;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				getImageError = true;
			} catch (IOException e) {
				e.printStackTrace();
				getImageError = true; 
			}	    		
	    }	
	    if(!getImageError && SharedDrawState.pickedBitmap!=null)
	    {
	    	// A landscape picture larger than the screen is turned upright first. Example:
	    	// 4000×3000 on a 1080×1500 canvas becomes 3000×4000, which scaleToFit reduces to
	    	// 1080×1440.
	    	if(SharedDrawState.pickedBitmap.getWidth()>SharedDrawState.pickedBitmap.getHeight())
	    		if(SharedDrawState.pickedBitmap.getWidth()>SharedDrawState.screenWidth||
	    				SharedDrawState.pickedBitmap.getHeight()>SharedDrawState.screenHeight)
	    	      SharedDrawState.pickedBitmap=rotateBitmap(SharedDrawState.pickedBitmap,90);
	    	SharedDrawState.pickedBitmap = scaleToFit(SharedDrawState.pickedBitmap, SharedDrawState.screenWidth, SharedDrawState.screenHeight);
	    	SharedDrawState.hasPickedImage = true;
	    }
	    else {
	    	// the old picture was released above, so the background falls back to its colour
	    	SharedDrawState.hasPickedImage = false;
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_PictureGetErr), Toast.LENGTH_LONG);
	    	toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 90);   
			toast.show(); 
	    }
	    
	    drawView.updateBackground();
	    // true means the picker was opened from the toolbar, because this callback runs before
	    // onResume resets the flag, so the existing strokes are redrawn. Otherwise the picker came
	    // from startup and the log starts over.
	    if(returningFromPicker){
	    	drawView.redraw();
	    }
	    else{
		    SharedDrawState.drawLog=new StringBuffer("");
		    initDrawLog();
	    }
	  }

	  /**
	   * Names the record "pic" plus one more than the _id in the last row returned, e.g. last _id
	   * 7 gives "pic8", or "pic1" for an empty table. It saves the picture background if there is
	   * one, inserts the row and writes the full JPEG. It then moves the 'tmp' icon rows to the
	   * new name, after deleting the old record's rows in edit mode.
	   */
	  public void insertRecord(byte[]photo,byte[]drawingFile) {
		  
			String filename;
		  	Cursor cursor =DBHelper.database.rawQuery("SELECT _id FROM " + TABLE_NAME, null);
		    if (cursor.getCount() == 0) {
		    	filename = "pic1";
		    }
		    else {
		    	cursor.moveToLast();
				filename = "pic"+ (cursor.getInt(0)+1);
		    }
		    cursor.close();	    
		    String comment = "false";
		    if(SharedDrawState.hasPickedImage) { 
		    	saveBackgroundImage(filename+".alm");
		    	comment = "true";
		    }
			String sql="INSERT INTO "+TABLE_NAME
		           +" (Filename ,Photo, DrawingFile,Comment,Mode) values (?,?,?,?,?);";
 
		      Object[] bindArgs = {filename,photo,drawingFile,comment,SharedDrawState.backgroundMode};
		    
		      DBHelper.database.execSQL(sql,bindArgs);
		      saveDrawingImage(filename+".jpg");
		      if (SharedDrawState.editMode==1)
		    	  DBHelper.database.execSQL("DELETE FROM IconPOS WHERE Filename = ?", new Object[]{SharedDrawState.recordName});		      
		      sql = "UPDATE IconPOS SET Filename = '"+filename+"' WHERE Filename = 'tmp'";
		      DBHelper.database.execSQL(sql);
		      SharedDrawState.recordName = filename;
	  }
	  
	/**
	 * Steps run in order: directories first, because later steps use rootDir; layoutReady is
	 * cleared so onWindowFocusChanged measures again; buttons are fetched before listeners are
	 * attached; preferences are read before the brush highlight and the log are built.
	 */
	@SuppressLint({ "FloatMath", "CutPasteId" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 		
		setContentView(R.layout.main); 
		
		initDirectories();
		
		SharedDrawState.sealPending=false;
		AppState.layoutReady=false;
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		SharedDrawState.screenWidth=dm.widthPixels;		

        // Create an ad. 
	    adView = new AdView(this);
	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    adView.setAdSize(AdSize.BANNER);

	    // Add the AdView to the view hierarchy.
	    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutAdv1);
	    linearLayout.addView(adView);

	    // Create an ad request.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
		
		backColorView=(ImageView)findViewById(R.id.imgBackColor);
		buttons[0]=(ImageButton)findViewById(R.id.ImageButtonP0); 
		buttons[1]=(ImageButton)findViewById(R.id.ImageButtonP1);  
        buttons[2]=(ImageButton)findViewById(R.id.ImageButtonP2);
        buttons[3]=(ImageButton)findViewById(R.id.ImageButtonP3);
        buttons[4]=(ImageButton)findViewById(R.id.ImageButtonP4);
        buttons[5]=(ImageButton)findViewById(R.id.ImageButtonP5);
        buttons[6]=(ImageButton)findViewById(R.id.ImageButtonP6);  
        buttons[7]=(ImageButton)findViewById(R.id.ImageButtonP7);
        buttons[8]=(ImageButton)findViewById(R.id.ImageButtonP8);
        buttons[9]=(ImageButton)findViewById(R.id.ImageButtonP9);
        buttons[10]=(ImageButton)findViewById(R.id.ImageButtonP10);
        buttons[11]=(ImageButton)findViewById(R.id.ImageButtonP11);
        buttons[12]=(ImageButton)findViewById(R.id.ImageButtonP12);
        buttons[13]=(ImageButton)findViewById(R.id.ImageButtonP13);
        // Slots 0–13 are the swatches, and every later slot is addressed as an offset from this
        // value.
        specialStart = 14; 

        buttons[specialStart]=(ImageButton)findViewById(R.id.imageButton8);//Save
	    buttons[specialStart+1]=(ImageButton)findViewById(R.id.imageButton9);//stroke widths
	    buttons[specialStart+2]=(ImageButton)findViewById(R.id.ImageButton08);
	    buttons[specialStart+3]=(ImageButton)findViewById(R.id.imageButton10);
	    buttons[specialStart+4]=(ImageButton)findViewById(R.id.imageButton11);
	    buttons[specialStart+5]=(ImageButton)findViewById(R.id.imageButton12);
	    buttons[specialStart+6]=(ImageButton)findViewById(R.id.imageButton13);
      	buttons[specialStart+7]=(ImageButton)findViewById(R.id.imageButton34);
        for(loopIndex=specialStart+1;loopIndex<=specialStart+7;loopIndex++) 
      	  buttons[loopIndex].setBackgroundResource(colorBgResIds[loopIndex-specialStart-1]); 
        // Highlights width slot +4, the one toolClick maps to penWidths[3] = 6.
        buttons[specialStart+4].setBackgroundResource(altBgResIds[3]);
      	    
	    buttons[specialStart+8]=(ImageButton)findViewById(R.id.imageButton14);//PenColorSize pop-menu
	    buttons[specialStart+9]=(ImageButton)findViewById(R.id.imageButton15);//Clear pop-menu    		    
	    buttons[specialStart+10]=(ImageButton)findViewById(R.id.imageButton16);//Stamp
	    buttons[specialStart+11]=(ImageButton)findViewById(R.id.imageButton18);//PenColor pop-menu    	    
	    buttons[specialStart+12]=(ImageButton)findViewById(R.id.ImageButton05);//colorTable
	    buttons[specialStart+13]=(ImageButton)findViewById(R.id.ImageButton04);//colorTable
	    buttons[specialStart+14]=(ImageButton)findViewById(R.id.ImageButton03);//colorTable
	    buttons[specialStart+15]=(ImageButton)findViewById(R.id.ImageButton02);//colorTable
	    buttons[specialStart+16]=(ImageButton)findViewById(R.id.ImageButton01);//colorTable
	    for(loopIndex=specialStart+12;loopIndex<=specialStart+16;loopIndex++) 
			buttons[loopIndex].setBackgroundResource(colorBgResIds[loopIndex - (specialStart+12)]);
		buttons[specialStart+13].setBackgroundResource(altBgResIds[2]);
 
		buttons[specialStart+17]=(ImageButton)findViewById(R.id.imageButton19);//BrushPop menu    	    
	    buttons[specialStart+18]=(ImageButton)findViewById(R.id.imgBrush1);//brushes
	    buttons[specialStart+19]=(ImageButton)findViewById(R.id.imgBrush2);
	    buttons[specialStart+20]=(ImageButton)findViewById(R.id.imgBrush3);
	    buttons[specialStart+21]=(ImageButton)findViewById(R.id.imgBrush4);
	    buttons[specialStart+22]=(ImageButton)findViewById(R.id.imgBrush5);
	    buttons[specialStart+23]=(ImageButton)findViewById(R.id.imgBrush6);
	    buttons[specialStart+24]=(ImageButton)findViewById(R.id.imgBrush7);
	    buttons[specialStart+25]=(ImageButton)findViewById(R.id.imgBrush8);
	    buttons[specialStart+26]=(ImageButton)findViewById(R.id.imgBrush9);
	    buttons[specialStart+27]=(ImageButton)findViewById(R.id.imgBrush10);
	    buttons[specialStart+28]=(ImageButton)findViewById(R.id.imgBrush11);
	    buttons[specialStart+29]=(ImageButton)findViewById(R.id.imgBrush12);	
    	buttons[specialStart+30]=(ImageButton)findViewById(R.id.imgbtnEraser1);//Eraser    	    
        buttons[specialStart+31]=(ImageButton)findViewById(R.id.ImageButton07);//Background
    	buttons[specialStart+32]=(ImageButton)findViewById(R.id.imgbtnTrash1);//Trash    	    
	    // undoButton is reused for both buttons outside the array; both go to buttonClick.
	    undoButton=(ImageButton)findViewById(R.id.imgbtnUndo1);//UndoStroke    	    
	    undoButton.setOnClickListener(buttonClick);
	    undoButton=(ImageButton)findViewById(R.id.imgbtnStampDel);//Stamp delete    	    
	    undoButton.setOnClickListener(buttonClick);
	    sealIntent=new Intent(this,SealActivity.class); 
	    currentPanel=(LinearLayout)findViewById(R.id.LayoutStroke);	 
	    currentPanel.setOnTouchListener(consumeTouch);
	    currentPanel=(LinearLayout)findViewById(R.id.layBrush);	 
	    currentPanel.setOnTouchListener(consumeTouch);
	    currentPanel=(LinearLayout)findViewById(R.id.layPen);	 
	    currentPanel.setOnTouchListener(consumeTouch);
	    topRow=(TableRow)findViewById(R.id.tableRow1);
	    bottomRow = (TableRow)findViewById(R.id.tableRow5); 
	    bottomRow.setOnTouchListener(consumeTouch); 
        
        for(loopIndex=0;loopIndex<buttons.length;loopIndex++)
            buttons[loopIndex].setOnClickListener(toolClick); 
        penScroll=(ScrollView)findViewById(R.id.svPen);
        colorTable=(TableLayout)findViewById(R.id.colorTable);
        
		drawView=(DrawMyView)findViewById(R.id.drawMyView1);
		
		drawView.setOnTouchListener(panelHideTouch);
		
		prefs = getSharedPreferences("Config", MODE_PRIVATE);
	    prefsEditor = prefs.edit();
	    
	    loadSettings();
	    
	    drawView.backgroundColor = prefs.getInt("bgcolor3",Color.WHITE);
		int penColor = prefs.getInt("pencolor3",Color.BLACK);
		drawView.blackPaint.setColor(penColor);
		backColorView.setBackgroundColor(penColor);
		// A stored brush mode is restored as is; the highlighted button is worked out from it
		// below.
		drawView.mode = prefs.getInt("brushcolor3", 0);  
		
	    switch(SharedDrawState.backgroundMode){
		case 0: 
			buttons[specialStart+31].setImageResource(R.drawable.bg_color);
			break;
		case 1: 
			buttons[specialStart+31].setImageResource(R.drawable.bg_picture);
			break;
	    }
	    
		int brushID; 
	    
		// Inverse of the mapping in toolClick: e.g. mode 10 gives slot specialStart+26 = 40 and
		// mode 3 gives specialStart+21 = 35.
		if(drawView.mode == 8) brushID = specialStart+18+7;
		else if(drawView.mode == 10) brushID = specialStart+18+8;
		else if(drawView.mode == 11) brushID = specialStart+18+9;
		else if(drawView.mode == 12) brushID = specialStart+18+10;
		else if(drawView.mode == 13) brushID = specialStart+18+11;
		else brushID=drawView.mode+specialStart+18;		

		for(loopIndex=specialStart+18;loopIndex<=specialStart+29;loopIndex++) 
			buttons[loopIndex].setBackgroundColor(Color.TRANSPARENT);
		buttons[brushID].setBackgroundColor(BLUE_BUTTON);  
	    
	    // A new log each time; in edit mode the saved file fills it before initDrawLog adds the
	    // version check and the current state lines.
	    SharedDrawState.drawLog=new StringBuffer(); 
					
		if (SharedDrawState.editMode==1) {
			loadDrawingFile(rootDir + "/ICEdrawfile.db");
		}
	    
	    initDrawLog(); 
   		
	} 
	 
	@Override
	 protected void onDestroy() {

	   // Clears the shared log and picture state, since SharedDrawState outlives this activity.
	   adView.destroy(); 
	   
	   SharedDrawState.drawLog.delete(0, SharedDrawState.drawLog.length());
	   SharedDrawState.hasPickedImage = false;
	   
	   //Release Background Bitmap resource
		if(SharedDrawState.pickedBitmap != null){			
			SharedDrawState.pickedBitmap.recycle();
			SharedDrawState.pickedBitmap = null;
		}
	   
	   super.onDestroy(); 
	 }
	@Override
	@SuppressLint("StringFormatInvalid")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 
		// Back asks for confirmation; OK drops the unsaved 'tmp' icon rows and closes without
		// saving. Returning true keeps the default back handling from running.
		if(keyCode == KeyEvent.KEYCODE_BACK){ 
			
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(FingerDrawActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog));
			builder.setCancelable(false); 
			builder.setTitle(null); 
			if(SharedDrawState.editMode==0)
			   builder.setMessage(getResources().getString(R.string.str_drawnotfinish)); 
			else 
			   builder.setMessage(getResources().getString(R.string.str_modifynotfinish)); 
			
			builder.setNegativeButton(getResources().getString(R.string.str_cancel), new android.content.DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
			});
			builder.setPositiveButton(getResources().getString(R.string.str_OK), new android.content.DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   DBHelper.database.execSQL("DELETE FROM IconPOS WHERE Filename = 'tmp'");            	
					   dialog.dismiss();	  	            	  
					   finish();
				   }
			});			
			builder.show();			
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
	    adView.pause();
	    super.onPause();
	}    
	    
	 @Override
	 protected void onRestart() {
		 super.onRestart();
		 // Runs on return from SealActivity: when stampState is -1, stamp mode is left for the
		 // remembered brush and the colour indicator is shown again.
		 if(SharedDrawState.sealPending) {
			 SharedDrawState.sealPending = false;
			 if(SharedDrawState.stampState == -1) {
				 restoreBrushFromStamp();
				 backColorView.setVisibility(View.VISIBLE);
			 }
		 }
	 } 
		   
	 @Override
	 protected void onResume() {
	 	super.onResume();
	 	// Cleared here, so a later onActivityResult sees it set only when the toolbar started the
	 	// picker.
	 	returningFromPicker=false;
	 	adView.resume(); 
	 }			
	 
	 @SuppressLint("FloatMath")
	@Override
	 public void onWindowFocusChanged(boolean hasFocus) {
		 
	    super.onWindowFocusChanged(hasFocus);
	    
	    // View heights are zero until layout, so screenHeight and strokeScale are set here once
	    // per onCreate, which resets layoutReady.
	    if(!AppState.layoutReady){
		    SharedDrawState.screenHeight = drawView.getHeight();
		    AppState.offsetY = 0.0f;
				
			bottomHeight = bottomRow.getHeight();

			SharedDrawState.screenHeight = (int)(SharedDrawState.screenHeight-(AppState.offsetY+bottomHeight));
			
			AppState.strokeScale=(float)Math.sqrt(SharedDrawState.screenWidth*SharedDrawState.screenWidth+SharedDrawState.screenHeight*SharedDrawState.screenHeight)/576.f;
			AppState.layoutReady=true;
		    
		    // With the size known, picture or alternate-colour mode opens the chooser, and edit
		    // mode redraws the loaded log.
		    if(SharedDrawState.backgroundMode != 0) 
		       chooseBackground();
	    
		    if(SharedDrawState.editMode == 1)
		       drawView.redraw(); 			
	    }
	}	

	/**
	 * Asks before saving. On success the activity finishes; on failure the log is left unchanged
	 * and a toast reports it.
	 */
	void confirmSave(){ 
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(FingerDrawActivity.this,android.R.style.Theme_DeviceDefault_Light_Dialog));
        builder.setCancelable(false); 
		builder.setTitle(null); 
		if(SharedDrawState.editMode==0) 
		   builder.setMessage(getResources().getString(R.string.str_drawfinish)); 
		else
		   builder.setMessage(getResources().getString(R.string.str_modifyfinish)); 
		
		builder.setNegativeButton(getResources().getString(R.string.str_return), new android.content.DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
        });
		builder.setPositiveButton(getResources().getString(R.string.str_Save), new android.content.DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss(); 
	                Toast toast = Toast.makeText(getApplicationContext(), "Prepare to save file !!!", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 90);   
					toast.show();	
	            	if(saveDrawing()) finish();
	            	else Toast.makeText(getApplicationContext(), "Save failed", Toast.LENGTH_LONG).show();	  	            	  
	            }
        });			
        builder.show();	
	} 
	
	boolean hasStoragePermission()
	{
		// Runtime permission checks exist only from API 23; below that this is true. && binds
		// tighter than ||, so from API 23 both permissions must be granted.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
						checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Makes the log's first line a version line. A new or empty log gets "V 3000" followed by the
	 * background "f" line; a loaded log without a "V" line gets "V 1000" inserted. The version
	 * goes to AppState.scale, and the current colour, width and brush are appended as "C", "W" and
	 * "B" lines.
	 */
	public void initDrawLog(){
 
		float fileVersion;
		
		int[] bgArgb = splitArgb(drawView.backgroundColor);
		int[] penArgb = splitArgb(drawView.blackPaint.getColor());

		if (SharedDrawState.editMode==0 || SharedDrawState.drawLog.length()==0) {
			SharedDrawState.drawLog.append("f "+bgArgb[0]+" "+bgArgb[1]+" "+bgArgb[2]+" "+bgArgb[3]+"\n");	
			SharedDrawState.drawLog.insert(0, "V 3000\n");
			fileVersion = 3000.f;
		}
		else { 
			int startIndex = SharedDrawState.drawLog.indexOf("\n", 0);
			String substr1 = SharedDrawState.drawLog.substring(0, startIndex);
			String[] versionStr = substr1.split(" ");
			if(versionStr[0].equals("V")) fileVersion = Float.parseFloat(versionStr[1]);
			else {
				SharedDrawState.drawLog.insert(0, "V 1000\n");
				fileVersion = 1000.f;
			}
		}
		AppState.scale = fileVersion;  
		SharedDrawState.drawLog.append("C "+penArgb[0]+" "+penArgb[1]+" "+penArgb[2]+" "+penArgb[3]+"\n");
		SharedDrawState.drawLog.append("W "+(int)drawView.blackPaint.getStrokeWidth() + "\n");						
		SharedDrawState.drawLog.append("B "+drawView.mode +"\n");			
	}

}
