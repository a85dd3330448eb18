/*
 * Lets the user browse device storage and pick a file, or the current directory, then returns its
 * absolute path and bare name to the calling activity as the extras filePath and fileName.
 * onCreate reads options from the launching intent, fixes the start directory, splits it into
 * pathDirsList and builds an adapter directly over fileList. loadFileList refills fileList in
 * place for the current path, so each navigation step only needs notifyDataSetChanged afterwards.
 * A row is chosen through listViewSelectedPos, and getView copies that row's name into chosenFile
 * when it draws it. Save then returns path plus chosenFile, first checking that it opens as a
 * database when the request code asks for that.
 */
package com.dravolio.dbs3;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowserActivity extends AppCompatActivity {
	
	/**
	 * Wraps fileList itself rather than a copy, so refilling fileList and calling
	 * notifyDataSetChanged is enough to refresh the list.
	 */
	ArrayAdapter<Item> adapter;
	/**
	 * Path segments of the current directory. Entering a directory appends its name, and going up
	 * removes the last one, so it must stay in step with path.
	 */
	ArrayList<String> pathDirsList = new ArrayList<String>();
	private List<Item> fileList = new ArrayList<Item>();
	/**
	 * Current directory shown. setInitialDirectory gives it a value, and later code only replaces
	 * it with another File.
	 */
	private File path = null;
	/**
	 * Name of the selected entry relative to path, not a full path. loadFileList clears it, and
	 * clicks and getView set it.
	 */
	private String chosenFile;
	/**
	 * True while fileList holds only the "Directory is empty" placeholder row.
	 */
	private boolean directoryShownIsEmpty = false;
	/**
	 * External storage path, or "/" when storage is unreadable. The Up button finishes the
	 * activity here instead of going higher.
	 */
	private String nameRootDir = "";
	/**
	 * Full path of a file to preselect, compared case-insensitively with path + "/" + name in
	 * loadFileList.
	 */
	private String startDirectoryFile = "";
	/**
	 * Index of the highlighted row in fileList; -1 means no row is highlighted.
	 */
	private int listViewSelectedPos =  -1;
	private boolean allowSelDir = false;
	private boolean allowCreateFile = false;
	/**
	 * Copied from the intent; the restore and import codes make Save validate the file as a
	 * database.
	 */
	private int requestCode = 0;
	
	private Button btnUpDir;
	private ListView lvfileListView; 
	private LinearLayout llfileListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filebrowser);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setTitle(getString(R.string.selectFile));
		// set RootDir
		File tempDir;
		// Same rule as the fallback in setInitialDirectory: external storage when it is a readable
		// directory, else the file system root.
		if ((Environment.getExternalStorageDirectory().isDirectory())
				&& (Environment.getExternalStorageDirectory().canRead()))
			tempDir = Environment.getExternalStorageDirectory();
		else
			tempDir = new File("/");
		nameRootDir = tempDir.getAbsolutePath();
		// End set RootDir
		listViewSelectedPos = -1;
		btnUpDir = (Button) findViewById(R.id.upDirectoryButton); 

		lvfileListView = (ListView) findViewById(R.id.fileListView);
		
		lvfileListView.setItemsCanFocus(true);
		llfileListView = (LinearLayout) findViewById(R.id.llfileListView);
				
		Intent thisInt = getIntent();
		// Absent extras fall back to their defaults: 0, null or false.
		requestCode = thisInt.getIntExtra("requestCode", 0);
		startDirectoryFile = thisInt.getStringExtra("startDirectoryFile"); 
		allowSelDir = thisInt.getBooleanExtra("allowSelDir", false);
		boolean onlyForShow = thisInt.getBooleanExtra("onlyForShow", false); 
		allowCreateFile = thisInt.getBooleanExtra("allowCreateFile", false);
				
		// Show-only mode hides the llBottom layout and retitles the screen, so the list is only
		// browsed.
		if (onlyForShow) {
		    LinearLayout llBottom = (LinearLayout) findViewById(R.id.llBottom); 
		    llBottom.setVisibility(View.GONE); 
		    setTitle(getString(R.string.backupSuccessful));
		}
		if (allowCreateFile){
			Button btnNew = (Button) findViewById(R.id.btnNew);
			btnNew.setVisibility(View.VISIBLE);
			}
		
		// The order matters: path must exist before it is split, and the adapter must exist before
		// the list view binds it. loadFileList also writes into btnUpDir, which was found above.
		setInitialDirectory();
		parseDirectoryPath();
		createFileListAdapter();
		loadFileList();
		initializeButtons();
		initializeFileListView();

	} // End onCreate

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The scroll is posted to the view's queue so it runs after the list has handled its
		// pending layout.
		if (listViewSelectedPos >= 0) {
			llfileListView.post(new Runnable() {
				@Override
				public void run() {
					lvfileListView.smoothScrollToPosition(listViewSelectedPos);
				}
			});
		}
	}
	
	// MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_browser, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Opens ListDbs on top of this activity without finishing it, then still passes the item
        // on to super.
        if (item.getItemId() == R.id.mnuHome) {
            // go to home activity ListDbs
            Intent intent = new Intent(this, ListDbs.class);
            startActivity(intent);
        }
    	return super.onOptionsItemSelected(item);
    } 
	// End MENU
	
	private void initializeFileListView() {
		ListView lView = (ListView) findViewById(R.id.fileListView);
        lView.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        lParam.setMargins(15, 5, 15, 5);
        lView.setAdapter(this.adapter);
		lView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The path is rebuilt as path + "/" + name, because fileList stores only names.
				chosenFile = fileList.get(position).file;
				File sel = new File(path + "/" + chosenFile);
				if (sel.isDirectory())
				{
					if (sel.canRead())
					{
						// The segment is recorded so that loadDirectoryUp can later strip it from
						// the path.
						pathDirsList.add(chosenFile);
						path = new File(sel + "");
						// Refills fileList for the new directory and clears chosenFile. For a
						// non-empty directory it also recomputes listViewSelectedPos from
						// startDirectoryFile.
						loadFileList();
						adapter.notifyDataSetChanged();
						if (listViewSelectedPos >= 0) {
							llfileListView.post(new Runnable() {
								@Override
								public void run() {
									lvfileListView.smoothScrollToPosition(listViewSelectedPos);
								}
							});
						}
						
					}
					else
					{
						// An unreadable directory leaves path, the list and pathDirsList
						// unchanged.
						showToast("Path does not exist or cannot be read");
					}
				}
				// File picked or an empty directory message clicked
				else
				{ 
					// The "Directory is empty" placeholder does not exist on disk, so a click on
					// it lands here. This flag keeps the placeholder from being highlighted or
					// chosen.
					if (!directoryShownIsEmpty)
					{
						// chosenFile itself is set when getView redraws this row as highlighted
						// after notifyDataSetChanged.
						listViewSelectedPos = position;
						adapter.notifyDataSetChanged();
					}
					else
						chosenFile = null;
				}
				
				
			}
		});

	}
	
	private void showToast(String message){
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private void setInitialDirectory() { 
		String requestedStartDir = getIntent().getStringExtra("startDirectory");
		 // A startDirectory extra that is not an existing directory is ignored, and the fallback
		 // below applies.
		 if (requestedStartDir != null && requestedStartDir.length() > 0) {
			File tempFile = new File(requestedStartDir);
			if (tempFile.isDirectory()) {
				path = tempFile;
			}
		}
		
		if (path == null) {
			if (Environment.getExternalStorageDirectory().isDirectory()
					&& Environment.getExternalStorageDirectory().canRead())
				path = Environment.getExternalStorageDirectory();
			else {
				path = new File("/");
			}		
		}
	} 

	private void parseDirectoryPath() {
		String[] parts;
		pathDirsList.clear();
		// Java's split keeps leading empty strings, so "/storage/emulated/0" gives ["", "storage",
		// "emulated", "0"].
		parts = path.getAbsolutePath().split("/");
		for (int i = 0; i < parts.length; i++) {
			pathDirsList.add(parts[i]);
		}
	}

	private void loadFileList() {
		try {
				// Creates the directory if it is missing. A SecurityException is ignored, and the
				// exists/canRead test below then decides whether anything is listed.
				path.mkdirs();
				} catch (SecurityException e) {
				} 
		
		fileList.clear();
		// Cleared so a name picked in the previous directory cannot be returned for the new one.
		chosenFile = null;
		
		// The Up button's label shows the current path, and selectedDirOnly reads the directory
		// back from this text.
		btnUpDir.setText(path.toString());
		
		if (path.exists() && path.canRead()) {
			FilenameFilter filter = new FilenameFilter() { 
				@Override
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					// Keeps only regular files and directories that are visible and readable.
					return ((sel.isFile() || sel.isDirectory()) && !sel.isHidden() && sel.canRead());
					}
				};
 
			String[] fList = path.list(filter);
			directoryShownIsEmpty = false;
			
			for (int i = 0; i < fList.length; i++) {
				File sel = new File(path, fList[i]);
				int drawableID = R.mipmap.file;
				boolean canRead = sel.canRead();
				
				if (sel.isDirectory()) {
					drawableID = R.mipmap.directory;
					}
				
				// Inserting at i is a plain append, because the list was cleared above.
				fileList.add(i, new Item(fList[i], 
									Integer.valueOf(drawableID),
				 					canRead,
									sel.isDirectory()
										  ) 
										  );
				}	 
			if (fileList.size() == 0)  {
                directoryShownIsEmpty = true;
                // Icon -1 makes getView draw no image. Clicking this row reaches the non-directory
                // branch, because no such entry exists on disk.
                fileList.add(0,new Item("Directory is empty", Integer.valueOf(-1), true, true));
			}
			else {
				// Directories come first, then names in case-insensitive order; the preselect
				// search below uses these sorted indices.
				Collections.sort(fileList, new ItemFileNameComparator());
				listViewSelectedPos = -1;
				// set scroll to selected file
				for (int i = 0; i < fileList.size(); i++) {
					// Example: startDirectoryFile "/sdcard/db/A.DB" matches path "/sdcard/db" with
					// item "a.db", because the compare ignores case.
					if (startDirectoryFile != null && path != null && (startDirectoryFile.compareToIgnoreCase(path + "/" +  fileList.get(i).file) == 0)) {
							listViewSelectedPos = i;
							break;
					} // end if
				} // end for
			} // end else
		} // end if (path.exists() && path.canRead())
	} // loadFileList()

	private void createFileListAdapter() {
		adapter = new ArrayAdapter<Item>(this,
			    android.R.layout.select_dialog_item,
			    android.R.id.text1,
				fileList) 
		{
		        @Override
		        public View getView(int position, View convertView, ViewGroup parent) 
		        {
		            View view = super.getView(position, convertView, parent);
		            TextView textView = (TextView) view.findViewById(android.R.id.text1);
		            
		            int drawableID = 0;
		            // A placeholder icon of -1 becomes 0, which
		            // setCompoundDrawablesWithIntrinsicBounds treats as no drawable.
		            drawableID = (fileList.get(position).icon == -1) ? 0:fileList.get(position).icon;
		         		            
		            //put the image on the text view
		            textView.setCompoundDrawablesWithIntrinsicBounds(drawableID, 0, 0, 0); 
		            textView.setEllipsize(null);

		            //add margin between image and text (support various screen densities)
				    int dp3 = (int) (3 * getResources().getDisplayMetrics().density + 0.5f);
				    textView.setCompoundDrawablePadding(dp3);
            
				    // The single-argument setTextSize uses scaled pixels, so the 15 follows the
				    // user's font size setting.
				    textView.setTextSize(15);
					// Drawing the highlighted row also sets chosenFile, so Save uses the row that
					// was last drawn as selected. The shown directory stays the path, even when
					// that row is a directory.
					if (listViewSelectedPos == position) {
						textView.setBackgroundColor(Color.CYAN);
						textView.setTextColor(Color.RED);
						chosenFile = fileList.get(position).file;
					} 
					else {
						textView.setBackgroundColor(Color.WHITE);
						textView.setTextColor(Color.BLACK);
					}

					return view;
		         }
		    }; 
	}

	private void initializeButtons() {
		btnUpDir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the root directory, or at the top of the file system when the browser started
				// outside it, the browser finishes without setting a result, so the caller
				// receives RESULT_CANCELED.
				if (path.getAbsolutePath().compareToIgnoreCase(nameRootDir) == 0 || path.getParent() == null) {
					finish();
				}
				else {
					// The selection is dropped before leaving the directory, and loadFileList
					// clears it again.
					chosenFile = null;
					loadDirectoryUp();
					loadFileList();
					adapter.notifyDataSetChanged();
					if (listViewSelectedPos >= 0) {
						llfileListView.post(new Runnable() {
							@Override
							public void run() {
								lvfileListView.smoothScrollToPosition(listViewSelectedPos);
							}
						});
					}
				}
			}
		});
	}

	private void loadDirectoryUp() {
		// Cuts path at the last occurrence of the removed segment. For example,
		// "/storage/emulated/0/Download" minus "Download" gives "/storage/emulated/0/", which File
		// stores without the trailing slash.
		String s = pathDirsList.remove(pathDirsList.size() - 1); 
		path = new File(path.toString().substring(0,path.toString().lastIndexOf(s)));
		// Leaves the list empty, so loadFileList must follow to refill it before the adapter is
		// notified.
		fileList.clear(); 
	}

	// click handler for the bottom buttons (Cancel, Save, New)
	public void onClick(View v) {
		if(v.getId() == R.id.btnCancel) {
			Intent retIntent = new Intent();
			retIntent.putExtra("filePath", "");
			retIntent.putExtra("fileName", "");
			// Cancel sends empty filePath and fileName with RESULT_CANCELED, unlike the Up button
			// at root, which sets no result.
			setResult(RESULT_CANCELED, retIntent);
			finish();
		}
		else if(v.getId() == R.id.btnSave) {
			if (path != null || chosenFile != null) {
				// Without a chosen file, Save returns the current directory only when allowSelDir
				// is set; otherwise the click does nothing.
				if (chosenFile != null && !(chosenFile.isEmpty()))
				{
					File sel = new File(path + "/" + chosenFile);
					String filePath = sel.getAbsolutePath();
					String fileName = chosenFile;
					boolean validFile = true; 
					
					// request codes for which the chosen file must be a valid database
					if (requestCode == Constants.REQUEST_CODE_PICK_FILE_FOR_RESTORE_DB || requestCode == Constants.REQUEST_CODE_PICK_FILE_FOR_IMPORT_DB){
						DBAdapterForImportDB dbImport = null;
						// получаем данные о выбранной БД		 
						try {
							// The file counts as valid only if it opens here and getNameDb(0L)
							// throws nothing. Any exception shows a toast and keeps the browser
							// open.
							dbImport = new DBAdapterForImportDB(this, filePath, true);
							// проверяем на корректность поле name
							dbImport.getNameDb(0L);
						}	
						catch (Exception e) {
							validFile = false;
							showToast("Error:\n" + e.getMessage());
						}	
						finally {
							// The adapter is closed whether or not the read succeeded.
							if (dbImport != null) {
								dbImport.close();
							}
						}
						if (!validFile) return;
					}
				
					Intent retIntent = new Intent();
					// filePath is absolute, and fileName is the bare name relative to the
					// directory.
					retIntent.putExtra("filePath", filePath);
					retIntent.putExtra("fileName", fileName);
					
					setResult(RESULT_OK, retIntent);
					finish();
				} // End if (chosenFile != null && !(chosenFile.isEmpty()))
				else {
					if (allowSelDir) {
						selectedDirOnly(); 
					}
				}
				
			} // End if (path != null || chosenFile != null)
		} // End SAVE
		else if(v.getId() == R.id.btnNew) {
			// New returns the current directory with an empty fileName, the same as a
			// directory-only Save.
			selectedDirOnly(); 
		}
		
		 
	} // public void onClick
	
	private void selectedDirOnly(){
		if (path != null || chosenFile != null){
			// The directory comes from the Up button's label set by loadFileList. If it no longer
			// exists or is unreadable, the activity stays open with no result.
			File sel = new File(btnUpDir.getText().toString());
			if ((sel.exists() && sel.canRead()))
			{ 
				String filePath = sel.getAbsolutePath();
				
				String fileName = "";
				 
				Intent retIntent = new Intent();
				retIntent.putExtra("filePath", filePath);
				retIntent.putExtra("fileName", fileName);
				
				setResult(RESULT_OK, retIntent);
				finish();
			} 
		} // End if (path != null || chosenFile != null)
	}
	
	/**
	 * One list row. toString returns the name, which the ArrayAdapter shows in text1.
	 */
	private class Item {
		public String file;
		public int icon;
		public boolean canRead;
		public boolean isDirectory;
		
		public Item(String file, Integer icon, boolean canRead, boolean isDirectory) {
			this.file = file;
			this.icon = icon;
			this.isDirectory = isDirectory;
		}
		@Override
		public String toString() {
			return file;
		}
	} // class Item

	// sort by filename, directories first
	private class ItemFileNameComparator implements Comparator<Item>{
	public int compare(Item lhs, Item rhs) {
			// For example, the directory "b" sorts before the file "A", and the files "B" and "a"
			// order as "a", "B".
			return  (lhs.isDirectory && !rhs.isDirectory) ? -1 :
					(!lhs.isDirectory && rhs.isDirectory) ? 1 : 
					lhs.file.toLowerCase().compareTo(rhs.file.toLowerCase());
		}
	} // class ItemFileNameComparator
	
}
