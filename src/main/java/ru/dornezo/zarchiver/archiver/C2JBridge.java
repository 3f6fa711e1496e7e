/*
 * Static bridge between native archive code and the Android GUI, in which the native entry points
 * list, extract, test, add, delete and compress archives. The j-prefixed methods take entries,
 * progress, messages and prompts and post them to the GUI handler as Handler messages.
 * jAddFileToList fills fileList, and GetFileList turns it into one directory's rows and then
 * empties it. jAskOverwrite and jGetPassword block on a per-slot lock object until SetOverwrite,
 * SetPassword or UnlockAll notify it, where the status argument picks the slot. A GUI handler must
 * be set before any callback posts, since it is used without a null check.
 */
package ru.dornezo.zarchiver.archiver;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.box.unzip.R;
import com.ixvodor.unzip.entity.Constant;
import com.ixvodor.unzip.utils.DebugUtil;
import com.ixvodor.unzip.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.dornezo.zarchiver.ZArchiver;

/**
 * 压缩包 jni接口类
 * 
 */
public class C2JBridge
{
	/// ----------------------    for jni  begin------------------------
	/** 消息类型：来自用户自定义消息 */
	public final static int MES_FROM_CUSTOM_TEXT   = 0;
	/** 消息类型：未知文件格式 */
	public final static int MES_UNKNOWN_FORMAT       = 1;
	/** 消息类型：密码错误 */
	public final static int MES_WRONG_PASSWORD      = 2;
	/** 消息类型：文件无法提取 */
	public final static int MES_CAN_NOT_ARCHIVE      = 3;
	/** 消息类型：内存不足 */
	public final static int MES_OUT_OF_MEMORY        = 4;
	/** 消息类型：CRC校验错误 */
	public final static int MES_CRC_ERROR            = 5;
	/** 消息类型：数据错误*/
	public final static int MES_DATA_ERROR           = 6;
	/** 消息类型：不支持的压缩算法*/
	public final static int MES_UNSUPORTED_METOD     = 7;
	/** 消息类型：不支持的压缩包格式*/
	public final static int MES_UNSUPORTED_ARCHIVE   = 8;
	/** 消息类型：来自自定义文本的错误*/
	public final static int MES_ERROR_FROM_CUSTOM_TEXT   = 10;
	public final static int MES_SUCESSFUL_END = 11;
	public final static int MES_UNSUCESSFUL_END = 12;
	public final static int MES_CANCELED = 13;
	/** 消息序列位置：GUI */
	public final static int MES_TO_GUI      = 1;
	/** 消息序列位置：SERVICE */
	public final static int MES_TO_SERVICE  = 2;	
	/** 覆盖询问的回答：覆盖同名文件 */
	public final static int ANSWER_YES     = 1;
	/** 覆盖询问的回答：不覆盖同名文件 */
	public final static int ANSWER_NO      = 2;
	/** 覆盖询问的回答：自动改名；不覆盖已存在文件 */
	public final static int ANSWER_AUTO_RENAME        = 4;
	/** 覆盖询问的回答：取消*/
	public final static int ANSWER_CANCEL     = 8;
	/** 覆盖询问的回答：应用于所有同名文件（对应Yes to all）*/
	public final static int ANSWER_TO_ALL  = 16;
	
	/**
	 * Shapes for an overwrite question and a message, held per task slot in _cAskOverwrite and
	 * _cMessage.
	 */
	public static class stAskOverwrite {
		public String sNewName;
		public String sExistName;
		public long iNewSize, iExistSize;
		public int iNewTime, iExistTime;
	}
	public static class stMessage {
		public String sText;
		public int iTextID;
		public boolean bError;
	}

	/**
	 * Length of every per-slot array, so any status used as an index must be in 0..4 or the access
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static final int MAX_TASK_COUNT = 5;

	/**
	 * Target of every GUI message posted by the callbacks; it stays null until setHandler or
	 * setHendlerGUI assigns it.
	 */
	private static Handler hHandlerGUI = null;	
	public static boolean bLoadLibrary = false;
	private static Handler hHandlerExtGUI = null;	
	@SuppressWarnings("unused")
	private static Handler hHandlerService = null; 
	
	/**
	 * Password shared by all slots: once set, jGetPassword returns it without asking until
	 * GetFileList, jShowMessage, jSetTaskCompleted or clearPasswordHold empties it.
	 */
	public static String sPasswordHold = "";
	public static String[] _sPassword;
	public static stAskOverwrite[] _cAskOverwrite;
	public static stMessage[] _cMessage;
	
	public static String fListArchive = "";
	public static int iError = 0;
	public static String sArcComment = "";
	
	/**
	 * Loads the four libraries in this order; the first failure is logged and skips the rest, and
	 * the per-slot arrays are allocated whether or not loading succeeded.
	 */
	static
	{
		try{
			System.loadLibrary("q2elink");
			System.loadLibrary("ejnid");
			System.loadLibrary("core0");
			System.loadLibrary("zipper");
		}catch(Exception | UnsatisfiedLinkError e){
			DebugUtil.e("msg: loadLibrary失败"+e.getMessage());
		}
		_sPassword = new String[C2JBridge.MAX_TASK_COUNT];
		_sProgText = new String[C2JBridge.MAX_TASK_COUNT];
		_iProgPercent = new int[C2JBridge.MAX_TASK_COUNT];
		_iAnsverOverwrite = new int[C2JBridge.MAX_TASK_COUNT];
		_cAskOverwrite = new stAskOverwrite[C2JBridge.MAX_TASK_COUNT];
		_cMessage = new stMessage[C2JBridge.MAX_TASK_COUNT];
		_sName = new String[C2JBridge.MAX_TASK_COUNT];
		bAskOverwrite = new Object[C2JBridge.MAX_TASK_COUNT];
		bGetPassword = new Object[C2JBridge.MAX_TASK_COUNT];
	}	
	
	public native static void load(PackageManager p,ZArchiver zArchiver);
	public native static void cSetOption(int option, int value);
	public native static void cSetStatus(int status, int value);	
	public native static boolean cList(int status, String Archive, String passw);
	public native static boolean cExtract(int status, String Archive, String IgnorePath, String Files, String DestPath);
	public native static boolean cTest(int status, String Archive, String passw);	
	public native static boolean cAddFiles(int status, String Archive, String DestPath, String Files, String passw);
	public native static boolean cDelFiles(int status, String Archive, String DestPath, String Files, String passw);
	public native static boolean cUpdate(int status, String Archive, String passw);
	public native static boolean cCompres(int status, String Archive, String Switches, String Files, String BasePath);

	/**
	 * Calls the native load only while bLoadLibrary is false and returns that flag, which no Java
	 * method in this class assigns; a link failure in load is logged and the flag is returned
	 * unchanged.
	 */
	public static boolean init(ZArchiver zArchiver){
		if(!bLoadLibrary){
			try {
				load(zArchiver.getPackageManager(),zArchiver);
			} catch (UnsatisfiedLinkError e) {
				DebugUtil.e("msg: load失败" + e.getMessage());
			}
		}
		return bLoadLibrary;
	}
	/**
	 * Assigns even a null handler, unlike setHendlerGUI.
	 */
	public static void setHandler(Handler hander){
		hHandlerGUI = hander;
	}
	public static void ClearFileList(){
		fileList.clear();
		sArcComment = "";
		iError = 0;
	}
	
	/**
	 * Builds the rows for the single directory level under path, which should end in "/", from
	 * everything collected in fileList.
	 */
	public static List<HashMap<String, Object>> GetFileList(String path)
	{
		// Any held password is dropped, so the next password request asks the GUI again.
		sPasswordHold = "";
		// Returns null rather than an empty list when nothing was collected, including on a second
		// call, since the list is emptied at the end.
		if(fileList == null || fileList.isEmpty())
			return null;
		// Synthesized parent directories are appended so that entries deeper than path produce a
		// folder row even without their own directory entry.
		repairFileList();
		fileList.addAll(needAddList);
		
		List<HashMap<String, Object>> list=new ArrayList<HashMap<String,Object>>();
		for(FileInfo file:fileList){
			String file_path = file.getPath();
			// Directory paths get a trailing slash so the prefix test and the later slash search
			// treat them like "/a/b/".
			if(file.Dir && !file_path.endsWith("/"))
				file_path = file_path+"/"; 
			Boolean convet = false;
			// Example with path "/a/": "/a/x.txt" gives index -1 and becomes a file row,
			// "/a/b/c.txt" gives index 4 and is skipped as deeper, and the directory "/a/b/d/" is
			// cut to "/a/b/".
			if(file_path.startsWith(path)){
				int index = file_path.indexOf("/", path.length());
				// A directory entry equal to path itself, such as "/a/", finds no slash after the
				// prefix and gets no row.
				if(file.Dir && index!=-1){
					file_path = file_path.substring(0,index+1);
					for(int i=0;i<list.size();i++){
						// Several entries can cut to the same folder, so a folder is added once,
						// with the size, time and lock flag of the first entry that produced it.
						if(list.get(i).get("item_path").equals(file_path)){
							convet = true;
						}
					}
					if(!convet){
						HashMap<String, Object> map=new HashMap<String, Object>();
						map.put("item_img", R.drawable.dir);
						map.put("item_size", Tools.formatFileSize(file.getSize()));
						map.put("item_name", GetFileName(file_path));
						map.put("item_time", Tools.formatTime(file.getDate()));
						map.put("item_path", file_path);
						map.put("item_type", "000/DIR");
						map.put("item_isdir", 1);
						map.put("item_select", false);
						map.put("item_lock", file.Enc);
						list.add(map);
					}
				}else if(!file.Dir && index == -1){
					HashMap<String, Object> map=new HashMap<String, Object>();
					List mime = Tools.getMimeAndImg(file_path);
					map.put("item_img", mime.get(1));
					map.put("item_size", Tools.formatFileSize(file.getSize()));
					map.put("item_name",GetFileName(file_path));
					map.put("item_time", Tools.formatTime(file.getDate()));
					map.put("item_path", file_path);
					map.put("item_type", mime.get(0));
					map.put("item_isdir", 0);
					map.put("item_select", false);
					map.put("item_lock", file.Enc);
					list.add(map);
				}
			}
		}
		// Emptying the collected list makes each listing consume it, so a fresh native listing is
		// needed before the next call.
		fileList.clear();
		list = Tools.sortList(list,"type");
		return list;
	}
	
	/**
	 * Parent directories that repairFileList found missing; GetFileList appends them to fileList.
	 */
	public static List<FileInfo> needAddList;
	/** 为列表中缺少的父目录补充目录项 */
	public static void repairFileList(){
		// Adds only the immediate parent of each entry, which is enough for GetFileList because
		// any deeper folder is cut to the level being shown, so "/a/b/c/d.txt" adds "/a/b/c",
		// which lists as "/a/b/" under "/a/".
		needAddList = new ArrayList<FileInfo>();
		for(FileInfo file:fileList){
			boolean is_need_add = true;
			String name = file.getPath();
			// jAddFileToList gives every path a leading slash, so lastIndexOf always finds one
			// here.
			if(name.length()>1){
				if(name.endsWith("/"))
					name = name.substring(0, name.length()-1);
				// "/a/b/c.txt" and "/a/b/c/" both yield the parent "/a/b".
				name = name.substring(0,name.lastIndexOf("/"));
				// Parents of length 0 or 1, as for "/x", are the root and are never added.
				if(name.length()>1){
					for(FileInfo rem:fileList){
						if(name.equals(rem.Path)){
							is_need_add = false;
							break;
						}
					}
				}else
					is_need_add = false;

				if(is_need_add)
					needAddList.add(new FileInfo(name, 0, 0, true, false));
			}
		}
	}
	/**
	 * Takes the last path segment, ignoring one trailing slash: "/a/b/" gives "b", and a name with
	 * no slash is returned whole.
	 */
	public static String GetFileName(String filename){
		if(filename.endsWith("/"))
			filename = filename.substring(0,filename.length()-1);
	        int separatorIndex = filename.lastIndexOf("/");
	        return (separatorIndex < 0 ? filename : filename.substring(separatorIndex + 1));
		}
	/**
	 * Normalizes each reported entry so that "dir\f.txt" is stored as "/dir/f.txt".
	 */
	public static void jAddFileToList(int Status,String Path, long Size, int Date, boolean Dir, boolean Enc)
	{
		DebugUtil.i("code=" + Status + "  innerPath=" + Path + "  size=" + Size + "  date="+Date 
				+"  isdir=" + Dir + "  enc="+Enc);
		Path = Path.replace('\\', '/');

		if (!Path.startsWith("/"))
			Path = "/" + Path;
		fileList.add(new FileInfo(Path, Size, Date, Dir, Enc));
	}
	private static void addFileToList(String path,String type,File[] pfile,boolean isfile){
		
	}
	public static void addFileToList(String path,String type,List<String> list,boolean isfile){
		
	}
	/**
	 * Each name is joined to path and marked with rem_folder, and the loop keeps removing matches
	 * until the binary search finds none.
	 */
	public static void delFileFrmList(String path,List<String> list){
		for(String del_path:list){
			FileInfo rem = new FileInfo(path+del_path, 0, 0, false, false);
			rem.rem_folder = true;
			while(true){
				// Binary search needs fileList in the order Collections.sort gives it, so
				// SortFileList must run after entries were added and before this.
				int i = Collections.binarySearch(fileList, rem);
				if(i>=0 && i<fileList.size()){
					fileList.remove(i);
					continue;
				}
				break;
			}
		}
	}
	public static void SortFileList()
	{
		Collections.sort(fileList);
	}
	public static void jSetComment(int status, String comment)
	{
	}
	public static boolean bConfirmRewrite = true;
	/**
	 * Returns 1, ANSWER_YES, for any file name.
	 */
	public static int getOverwriteAnswer(String fileName){
		return 1;
	}
	
	/**
	 * Statuses 0 and 4 each post the percent under the key "prog_precent" with
	 * PROG_PERCENT_REFRESH, and other statuses post nothing.
	 */
	public static void jSetProcessPercent(int status, int percent)
	{
		DebugUtil.i("jSetProcessPercent status ===" + status + "   percent=" + percent);
		switch (status)
		{
		case 4:
			Message msg = new Message();
			msg.getData().putInt("prog_precent", percent);
			msg.what = Constant.PROG_PERCENT_REFRESH;
			hHandlerGUI.sendMessage(msg);
			break;
		case 0:
			Message msg1 = new Message();
			msg1.getData().putInt("prog_precent", percent);
			msg1.what = Constant.PROG_PERCENT_REFRESH;
			hHandlerGUI.sendMessage(msg1);
			break;
		}
		return;
	}
	
	public static int[] _iProgPercent;
	public static String[] _sProgText;
	public static String[] _sName;
	public static Object[] bAskOverwrite;
	public static Object[] bGetPassword;
	/**
	 * Filled by jAddFileToList and emptied by GetFileList and ClearFileList; it is shared by all
	 * slots.
	 */
	public static List<FileInfo> fileList = new ArrayList<FileInfo>();
	
	/**
	 * Only status 0 is shown.
	 */
	public static void jSetProcessText(int status, String text)
	{
		DebugUtil.i("jSetProcessText status ===" + status + "   path=" + text);
		switch (status)
		{
			case 0:
				// Long paths keep their last 30 characters after "...", so a 40-character path
				// becomes 33 characters.
				int length = text.length();
				if (length > 30)
					text = "..." + text.substring(length - 30);
				Message msg = new Message();
				msg.what = Constant.PROG_TEXT_REFRESH;
				msg.getData().putString("prog_text", text);
				hHandlerGUI.sendMessage(msg);
		}
	}
	
	
	public static void jShowMessage(int status, int type, String text, boolean error)
	{
		DebugUtil.i("jShowMessage status=" + status + "  type=" + type +" msg=" + text +"  b="+error);
		// The held password is cleared on every message, including those with the error flag
		// false, and those never reach the GUI. The password locks stay, since another task may
		// be waiting on its slot.
		sPasswordHold = "";
		if(!error)
			return;
		
		// Error types map to GUI messages as follows: custom text closes the progress display,
		// data errors and unextractable files report FILE_ERROR, and a wrong password reports
		// PASSWORD_ERROR; any other type is dropped.
		switch (type) {		
		case MES_FROM_CUSTOM_TEXT:
			hHandlerGUI.sendEmptyMessage(Constant.CLOSE_PROG);
			break;
		case MES_DATA_ERROR:
			hHandlerGUI.sendEmptyMessage(Constant.FILE_ERROR);
			break;
		case MES_CAN_NOT_ARCHIVE:
			hHandlerGUI.sendEmptyMessage(Constant.FILE_ERROR);
			break;
		case MES_WRONG_PASSWORD:
			sPasswordHold = "";
			hHandlerGUI.sendEmptyMessage(Constant.PASSWORD_ERROR);
			break;
		default:
			break;
		}
		return;
	}
	
	/**
	 * A failed task posts nothing, and the held password is cleared either way.
	 */
	public static void jSetTaskCompleted(int status, boolean success)
	{
		DebugUtil.i("jSetTaskCompletedunzip ---- " +status+"  isSuccess=" +success);
		DebugUtil.i("11sPasswordHold ---- " +sPasswordHold.length());
		sPasswordHold = "";
		// Status 2 reports OPEN_INNER_COMPLETE, and every other status reports PROG_COMPLETE.
		if(success)
		    {			
	    	  
	    	switch (status)
	    	{
	    	case 2:		  
	    		Message msg1 = new Message();
			    msg1.what = Constant.OPEN_INNER_COMPLETE;
			    hHandlerGUI.sendMessage(msg1);
		        break;
	    	default:
	    		DebugUtil.i("on commmmmplete=============1");
	    		Message msg = new Message();
			    msg.what = Constant.PROG_COMPLETE;
			    hHandlerGUI.sendMessage(msg);
	    	}		  
		    }
	
		    return;
	}
	public static void jFileExtracted(int skipped, String name)
	{
	}
	
	public static int jAskOverwrite(int status, String newName, long newSize,int newTime, String existName, long existSize, int existTime) throws InterruptedException{
		DebugUtil.i("jAskOverwrite status=" + status);

		// The lock for a slot is created on its first question and reused afterwards, so
		// SetOverwrite can notify the same object.
		if(bAskOverwrite[status] == null)
			bAskOverwrite[status] = new Object();

		synchronized (bAskOverwrite[status]) {
			DebugUtil.i("bAskOverwrite" + status + " === " + _iAnsverOverwrite[status]);

			// ANSWER_YES | ANSWER_TO_ALL: no further questions
			if (_iAnsverOverwrite[status] == 17) {
				return 0;
			}

			// Names longer than 15 characters keep their last 15 after "...", so a 26-character
			// name shows as 18 characters.
			int i = newName.length();
			if (i > 15)
				newName = "..." + newName.substring(i - 15);
			Message msg = new Message();
			msg.getData().putString("filename", newName);
			msg.what = Constant.PROG_ASK_OVERWRITE;
			hHandlerGUI.sendMessage(msg);

			// Blocks the calling thread until SetOverwrite or UnlockAll notifies this slot's lock.
			bAskOverwrite[status].wait();
		}

		// Returns whatever answer was stored for the slot before the notify, which is 0 after
		// UnlockAll.
		return _iAnsverOverwrite[status];

	}
	public static int[] _iAnsverOverwrite;
	
	/**
	 * Blocks the calling thread to ask the GUI only when no shared password is held; otherwise it
	 * returns the held one at once.
	 */
	public static String jGetPassword(int status) throws InterruptedException
	{
		DebugUtil.i("status=" + status + "   111sPasswordHold" + status + " === " + sPasswordHold.length());
		
		if (bGetPassword[status] == null) {
			bGetPassword[status] = new Object();
			if(Constant.D) Log.i("eee","bGetPassword[status] = new Object();;"+status);
		}
		
		synchronized (bGetPassword[status]) {
			if(Constant.D) Log.i("eee","sPasswordHold"+ status + " === "+sPasswordHold.length());
			if (sPasswordHold.length() == 0) {
				
				hHandlerGUI.sendEmptyMessage(Constant.PROG_INPUT_PASSWORD);
				bGetPassword[status].wait();
				// The slot's answer becomes the shared password, so later requests from any slot
				// reuse it without asking.
				sPasswordHold = _sPassword[status];
			}
		}
		return sPasswordHold;
	}
	
	/**
	 * The answer is stored before the notify so the woken thread reads it; if the slot has no lock
	 * yet, synchronized throws a NullPointerException, which is caught and logged, and the stored
	 * answer stays.
	 */
	public static void SetOverwrite(int status, int answer)
	{
		if(Constant.D) Log.i("eee","SetOverwrite status="+status+"  v="+answer);
		try {
			_iAnsverOverwrite[status] = answer;
			synchronized (bAskOverwrite[status]) {
				bAskOverwrite[status].notifyAll();
			}
		} catch (Exception e)
		{
			int line = e.getStackTrace()[0].getLineNumber();
			String name = e.getStackTrace()[0].getFileName();
			if(Constant.D) Log.e("eee","C2JBridge: line:" + line + "  name:" + name + "msg: Error on set overwrite" + e.getMessage());
		}
	}
	
	/**
	 * Stores the password before waking the waiter; a slot with no lock, for example after
	 * clearPasswordHold, throws a NullPointerException inside the try, which is logged.
	 */
	public static void SetPassword(int status, String password)
	{
		if(Constant.D) Log.i("eee","set password===" + status);
		try {
			_sPassword[status] = password;
			synchronized (bGetPassword[status]) 
			{
				bGetPassword[status].notifyAll();
				return;
			}
		}
		catch (Exception e)
		{
			int line = e.getStackTrace()[0].getLineNumber();
			String name = e.getStackTrace()[0].getFileName();
			if(Constant.D) Log.e("eee","C2JBridge: line:" + line + "  name:" + name + "msg: Error on SetPassword" + e.getMessage());
		}
		return;
	}
	public static void UnlockAll(int status)
	{
		// Wakes any thread waiting on this slot with an empty password or an answer of 0, and only
		// for locks that already exist. The overwrite answer is reset either way, so an answer to
		// all lasts only for its run.
		if (bGetPassword[status] != null)
			SetPassword(status, "");
		_iAnsverOverwrite[status] = 0;
		if (bAskOverwrite[status] != null) {
			SetOverwrite(status, 0);
		}
	}
	/**
	 * A null handler keeps the previous one.
	 */
	public static void setHendlerGUI(Handler hander, ZArchiver zArchiver)
	{
		if(hander!=null){
			hHandlerGUI = hander;
		}
	}
	
	public static void setHendlerExtGUI(Handler hander)
	{
		hHandlerExtGUI = hander;
	}
	
	public static void setHendlerService(Handler hander)
	{
		hHandlerService = hander;
	}
	
	/**
	 * Only slot 1's lock is dropped, and the next question on that slot creates a new one.
	 */
	public static void clearOverwrite()
	{
		bAskOverwrite[1] = null;
	}
	
	/**
	 * Replacing the arrays drops the stored passwords and locks of every slot, and jGetPassword
	 * creates new locks as needed.
	 */
	public static void clearPasswordHold(){
		sPasswordHold = "";
		_sPassword = new String[C2JBridge.MAX_TASK_COUNT];
		bGetPassword = new Object[C2JBridge.MAX_TASK_COUNT];
	}
	
	public static boolean SendMessageToService(int paramInt1, int paramInt2) {
		return true;
	}
	
	public static boolean SendMessageToGUI(int paramInt1, int paramInt2) {
		return true;
	}
	
}
