/*
 * Runs the tank-battle client MIDlet. It builds login and registration forms, keeps the user's
 * phone number, password and name in a record store, and talks to the game server through one
 * shared ServerConnection. The request methods send a two-digit code with sendOne and read one
 * reply with receiveOne. Meanwhile run, on the listening thread that showHall starts, reads pushed
 * messages with receiveTwo and hands them by code to the hall, house and battle screens. startApp
 * must run before anything that uses display, connection, hall or house, because it creates them.
 */
package GameCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.BattleCanvas;
import unnamed.HallScreen;
import unnamed.HouseScreen;
import unnamed.ServerConnection;
import unnamed.WelcomeCanvas;

public class ClientMidlet extends MIDlet implements CommandListener, Runnable {
	
	/**
	 * Only gates console tracing; setUserInfo prints the record count whether or not this is set.
	 */
	public static boolean debug = false;//控制是否显示消息
	/**
	 * When true and stored user info exists, startApp skips the login form and opens WelcomeCanvas
	 * directly; without stored info the login form is still shown.
	 */
	public static boolean noLogin = true;//是否需要登录，无登录直接欢迎界面
	
	//当前实例，用于退出的调用结束
	private static ClientMidlet instance;
	//显示器
	private Display display;
	//注册表单
	private Form registerForm;
	//输入手机号
	private TextField phoneField;
	//登陆表单
	private Form loginForm;
	//注册的用户名/密码
	private TextField registerPasswordField;
	private TextField registerUsernameField;
	//登陆的用户名/密码
	private TextField loginUsernameField;
	private TextField loginPasswordField;
	//注册点击按钮
	private Command registerCommand;
	//帮助点击按钮
    private Command helpCommand;
    //返回点击按钮
    private Command backCommand;
    //登陆点击按钮
    private Command loginCommand;
    //加入注册按钮
    private Command goRegisterCommand;
    
    /**
     * Back-type command on the login form that ends the whole application through quitApp.
     */
    private Command exitCommand;
	/**
	 * Shared by the request methods here and by HouseScreen, which receives it in startApp.
	 */
	public ServerConnection connection;
	/**
	 * Replaced on each showMainCanvas call; message codes 8 and 9 in run use it, so they need an
	 * earlier code 16 or 7.
	 */
	private BattleCanvas mainCanvas;
	/**
	 * Set to 0 in the constructor and not read anywhere in this class.
	 */
	public int refreshStatus;
	public HallScreen hall;
	public HouseScreen house;
	
	public String strPhoneNumber;
	public String strPassword;
	public String strUserName;
	/**
	 * Not assigned anywhere in this class.
	 */
	public int userId;
	
	public int tankIndex;//当前选择的坦克编号
	/**
	 * Compared with the winning side in showResult.
	 */
	public int sideIndex;//当前连接的一方
	public int userScore;//玩家积分
	
	/**
	 * Created in startApp but started only by showHall; a Thread can be started once, so a second
	 * showHall call throws IllegalThreadStateException.
	 */
	public Thread listeningConn;
	
	/**
	 * Builds both forms up front so showLogin and showRegister only switch screens; display is not
	 * set until startApp.
	 */
	public ClientMidlet() {
		instance = this;
		
        registerForm = new Form("Registration");
        // The maximum size of 8 and the length check in commandAction together mean a valid phone
        // number has exactly 8 digits.
        phoneField = new TextField("Cellphone No.", "", 8, TextField.NUMERIC);
        registerUsernameField = new TextField("Username", "", 10, TextField.ANY);
        registerPasswordField = new TextField("Password", "", 6, TextField.PASSWORD);
        registerCommand = new Command("Register", Command.OK, 4);
        helpCommand = new Command("Help", Command.OK, 5);
        backCommand = new Command("Back", Command.BACK, 2);
        registerForm.addCommand(registerCommand);
        registerForm.addCommand(helpCommand);
        registerForm.addCommand(backCommand);
        registerForm.append(phoneField);
        registerForm.append(registerUsernameField);
        registerForm.append(registerPasswordField);
        registerForm.setCommandListener(this);
        
        loginForm = new Form("Login");
        loginUsernameField = new TextField("Username", "", 10, TextField.ANY); 
        loginPasswordField = new TextField("Password", "", 6, TextField.PASSWORD);
        loginCommand = new Command("Login", Command.OK, 4);
        goRegisterCommand = new Command("Register", Command.OK, 5);
        exitCommand = new Command("Exit", Command.BACK, 2);
        loginForm.addCommand(loginCommand);
        loginForm.addCommand(goRegisterCommand);
        loginForm.addCommand(exitCommand);
        loginForm.append(loginUsernameField);
        loginForm.append(loginPasswordField);
        loginForm.setCommandListener(this);

        refreshStatus=0;
	}
	
    /**
     * Each call creates a new connection, listener thread and screens; hall is built before house
     * because HouseScreen is given it.
     */
    public void startApp() {
    	display = Display.getDisplay(this);
    	//建立连接，设置大厅和主页面 
        connection = new ServerConnection(this);
        listeningConn = new Thread(this);
        hall = new HallScreen(display,this);
        house = new HouseScreen(display, connection, this, hall);
        // Stored info only prefills the login username; the stored password stays in strPassword
        // for the login check.
        if (getUserInfo()) {  		        	
    		loginUsernameField.setString(strUserName);
    		if (noLogin) { //no need login, jump to select screen
     	      	display.setCurrent(new WelcomeCanvas(display, this));
 			   	return;
    		}
    	}
        showLogin();        
    }
    
    public void pauseApp() {
    	
    }
    
    public void destroyApp(boolean b) {
    	
    }

    /**
     * Static so screens can exit without holding a reference; instance is null afterwards, so a
     * second call throws NullPointerException.
     */
    public static void quitApp() {
    	instance.destroyApp(true);
    	instance.notifyDestroyed();
    	instance = null;
    }
    //-------------显示函数--------------    
    //显示主页面
    public void showMainCanvas(int status,String info) {
    	// status is not used; info is the raw server payload handed to BattleCanvas.
    	mainCanvas = new BattleCanvas(this,info);
    	display.setCurrent(mainCanvas);
    }
    
    //显示登陆页面
    public void showLogin(){    	
    	display.setCurrent(loginForm);
    }
    
    //显示注册页面
    public void showRegister(){    	
    	display.setCurrent(registerForm);
    }
    
    //显示大厅
    public void showHall(String housedata){  
    	// Starting the listener here means pushed messages are dispatched only after the hall has
    	// first been shown.
    	listeningConn.start();
    	hall.showHouses(housedata);
    }
    
    //退出房间到大厅
    public void quitGame(){
    	// Sends a join request for house.houseId again; run calls this after a battle result.
    	house.requestJoin(house.houseId);
    	System.gc();    	
    }
    
    public void quitBT(){//退出游戏
    	// Code 01 with no payload, sent before the app is closed; getScore uses the same code
    	// followed by a username.
    	connection.sendOne("01");//退出游戏要向服务器发送指令
    	quitApp();
    	System.gc();    	
    }
    
    public void updateServer(String text){//向服务器发送信息
    	// Code 07 followed by the caller's free text.
    	connection.sendOne("07"+text);
    }
    
    /**
     * Returns only pieces that end with a delimiter, so text after the last one is dropped:
     * split("a*b*c", "*") gives {"a","b"}, and a string with no delimiter gives null, not an empty
     * array.
     */
    public String[] split(String str,String delimiter){//分割字符串
    	Vector parts=new Vector();
    	while(str.indexOf(delimiter)!=-1){
    		parts.addElement(str.substring(0, str.indexOf(delimiter)));
    		// Skips just one character past the match, so the delimiter is expected to be a single
    		// character.
    		str=str.substring(str.indexOf(delimiter)+1,str.length());
    	}
    	if(parts.size()==0){
    		return null;
    	}
    	String[] result=new String[parts.size()];    	
    	for (int i = 0; i < result.length; i++) {
			result[i]=(String)parts.elementAt(i);
		}    	
    	return result;
    }
    
    /**
     * Groups pieces into rows of items: with 7 pieces and items 3 the result has 7/3 = 2 rows and
     * the seventh piece is dropped; items must be positive.
     */
    public String[][] split(String str,String delimiter,int items){//分割字符串，<items>是每组的个数
    	Vector parts=new Vector();
    	while(str.indexOf(delimiter)!=-1){
    		parts.addElement(str.substring(0, str.indexOf(delimiter)));
    		str=str.substring(str.indexOf(delimiter)+1,str.length());
    	}
    	if(parts.size()==0){
    		return null;
    	}
    	String[][] result=new String[parts.size()/items][items];    	
    	int count=0;
    	for (int i = 0; i < result.length; i++) {
    		for(int j=0;j<items;j++){
    			result[i][j]=(String)parts.elementAt(count);
    			count++;
    		}
		}    	
    	return result;
    }
    
    /**
     * Types 1 to 6 each load a fixed set of resource images; any other type, or a failure loading
     * any image in the set, yields null for the whole set.
     */
    public Image[] loadImg(int type){
    	if(type==1){
    		//1 图片显示  welcome.png
    		try {
    			Image[] imgdraw=new Image[2];
    			imgdraw[0]=Image.createImage("/welcome.png");
    			imgdraw[1]=Image.createImage("/welcomebar.png");
    			return imgdraw;
    		} catch (Exception e) {
    			System.out.println("load image error");
    			return null;
    		}    		
    	}
    	else if(type==2){
    		//2 图片显示  phoenixmini.png
    		try {
    			Image[] imgdraw=new Image[3];
    			imgdraw[0]=Image.createImage("/phoenixmini.png");
        		imgdraw[1]=Image.createImage("/tankmini.png");
        		imgdraw[2]=Image.createImage("/scoutmini.png");
    			return imgdraw;
    		} catch (Exception e) {
    			System.out.println("load image error");
    			return null;
    		}
    		     		
    	}
    	else if(type==3){
    		//3 图片显示  house.png
    		try {
    			Image[] imgdraw=new Image[1];
    			imgdraw[0]=Image.createImage("/house.png");
    			return imgdraw;
    		} catch (Exception e) {
    			System.out.println("load image error");
    			return null;
    		}
    		     		
    	}
    	else if(type==4){
    		//4 图片显示  player.png
    		try {
    			Image[] imgdraw=new Image[1];
    			imgdraw[0]=Image.createImage("/player.png");
    			return imgdraw;
    		} catch (Exception e) {
    			System.out.println("load image error");
    			return null;
    		}    		     		
    	}
    	else if(type==5){
    		//5 图片显示  
    		try {
    			Image[] imgdraw=new Image[2];
    			imgdraw[0]=Image.createImage("/desert.png");
    			imgdraw[1]=Image.createImage("/outerspace.png");   
    			return imgdraw;
    		} catch (Exception e) {
    			System.out.println("load image error");
    			return null;
    		}    		     		
    	}
    	else if(type==6){
    		//6 图片显示  
    		try {
    			Image[] imgdraw=new Image[2];
    			imgdraw[0]=Image.createImage("/sidea.png");
    			imgdraw[1]=Image.createImage("/sideb.png"); 
    			return imgdraw;
    		} catch (Exception e) {
    			System.out.println("load image error");
    			return null;
    		}    		     		
    	}
    	else{
    		return null;
    	}
    }
        
    // Read phone number, password and user name from RecordStore	
	public boolean getUserInfo() {
		try {
			// Opened without create, so on first run the store does not exist, the exception is
			// caught below and the method returns false.
			RecordStore store = RecordStore.openRecordStore("userInfo", false);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return false;			
			} else {
				// IDs 1 to 3 rely on setUserInfo recreating the store and adding the records in
				// this order.
				byte[] snumber = store.getRecord(1); //Phone number
				byte[] spassword = store.getRecord(2); //Password
				byte[] uname = store.getRecord(3); //User name
				store.closeRecordStore();
				// Phone and password are plain bytes in the platform default encoding, while the
				// name was written with writeUTF and so is read with readUTF.
				strPhoneNumber = new String(snumber);
				strPassword = new String(spassword);				
				ByteArrayInputStream is = new ByteArrayInputStream(uname);
				DataInputStream dis = new DataInputStream(is);
				strUserName = dis.readUTF();		
				if (debug) System.out.println("get user info from RS "+strPhoneNumber+" "+strUserName);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;	
	}
	
	public void setUserInfo(String number, String password, String name) {
    	try {
    		// Fields are updated before any storage work, so they hold the new values even if
    		// saving fails.
    		strPhoneNumber = number;
    		strPassword = password;
    		strUserName = name;
			byte[] snumber = number.getBytes();
			byte[] spassword = password.getBytes();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeUTF(name);
			byte[] uname = os.toByteArray();
			// Old user info is removed before the new one is saved, so its records are 1 to 3 again
			try {
				RecordStore.deleteRecordStore("userInfo");
			} catch (Exception e) {
			}
			RecordStore store = RecordStore.openRecordStore("userInfo", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(snumber, 0, snumber.length);
				store.addRecord(spassword, 0, spassword.length);
				store.addRecord(uname, 0, uname.length);
			}  
			System.out.println("num of record is "+store.getNumRecords());  
			store.closeRecordStore();
       	} catch (Exception e) {
       		e.printStackTrace();
       	}
    }
	
  	public boolean sendUserInfo(String number, String name, String password) {
		try {
			// Payload order is number, password, name, each followed by a comma, which differs
			// from the parameter order; returns true whenever sendOne does not throw, and no reply
			// is read.
			connection.sendOne("97"+number+","+password+","+name+",");		
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;			
		}
	}

	public boolean getScore(String username){//获取玩家积分
		try {
			// A reply that is not an integer throws NumberFormatException, caught below, so
			// userScore keeps its old value and false is returned.
			connection.sendOne("01"+username);
			String count=connection.receiveOne();
			if (debug) System.out.println("from server: count: "+count );
			userScore=Integer.parseInt(count);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}		
	}	
	public String getHouseList(){
		try {
			// Code 02 requests the room list; the raw reply is returned, or null if sending or
			// receiving throws.
			connection.sendOne("02");
			String housedata=connection.receiveOne();
			if (debug) System.out.println("house data: "+housedata);
			return housedata;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
	}        
	public String getPlayerList(int houseid){
		try {
			// Code 04 followed by the room id in decimal, so room 12 sends "0412".
			connection.sendOne("04"+houseid);
			String str = connection.receiveOne();
			if (debug) System.out.println("player list in room "+houseid+" : "+str);			
			return str;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
	}		
	public int addHouse(String name,int ownerId,String ownerName,int playerTarget, int mapId) {
        // Fields are joined by commas with no trailing comma; there is no try here, so a
        // non-numeric reply throws NumberFormatException to the caller.
        connection.sendOne("03"+name+","+ownerId+","+ownerName+","+playerTarget+","+mapId);                
        String stinfo=connection.receiveOne();//服务器生成的房间ID
        if(debug) System.out.println("add house: "+stinfo);
        return Integer.parseInt(stinfo);//返回房间号	
    }
	//-------------独立的监听方法--------------        
    public void commandAction(Command c, Displayable d) {
    	// Single & on booleans evaluates both sides but gives the same result as &&. Registration
    	// only stores the values locally and opens WelcomeCanvas; nothing is sent to the server
    	// here.
    	if(d==registerForm&c==registerCommand){//点击了Register Button,转入主页面	
    		if (phoneField.getString().length()<8) {
    			// Shown with setCurrent(Alert), so the form becomes current again after the alert
    			// is dismissed.
    			Alert info = new Alert("Info", "Phone number must be 8 digits!", null, AlertType.ERROR);
                display.setCurrent(info);
    			return;
    		}
    		if (registerPasswordField.getString().length()<=0) {
    			Alert info = new Alert("Info", "Password is empty!", null, AlertType.ERROR);
                display.setCurrent(info);
    			return;
    		}
    		if (registerUsernameField.getString().length()<=0) {
    			Alert info = new Alert("Info", "Username is empty!", null, AlertType.ERROR);
                display.setCurrent(info);
    			return;
    		}
    		// Save phone number and will be used to login in case they exited and quited the app
    		setUserInfo(phoneField.getString(), registerPasswordField.getString(), registerUsernameField.getString());
    		display.setCurrent(new WelcomeCanvas(display, this));			   			
    	}
    	else if (d== registerForm & c==helpCommand){
    		Alert info = new Alert("Info", "Please input your information to register a new user. Or login if you already has an account.", null, AlertType.INFO);
            display.setCurrent(info);
    	} 
    	else if (d== registerForm & c==backCommand) {
    		showLogin();
    	}
    	else if (d== loginForm & c==loginCommand) {
    		if (loginPasswordField.getString().length()<=0) {
    			Alert info = new Alert("Info", "Password is empty!", null, AlertType.ERROR);
                display.setCurrent(info);
    			return;
    		}
    		if (loginUsernameField.getString().length()<=0) {
    			Alert info = new Alert("Info", "Username is empty!", null, AlertType.ERROR);
                display.setCurrent(info);
    			return;
    		}    		
    		// Check user name and password here     		
    		String pw = loginPasswordField.getString();
    		String un = loginUsernameField.getString();
    		// Checked against strPassword and strUserName from getUserInfo or setUserInfo; if
    		// nothing was stored they are null, equals returns false and the error alert appears.
    		if (pw!=null && pw!=""&&pw.equals(strPassword)&&un.equals(strUserName)) {
    			display.setCurrent(new WelcomeCanvas(display, this));    			
    		} else {
      			Alert info = new Alert("Error", "Username and password doesn't match!", null, AlertType.ERROR);
                display.setCurrent(info);   			
    		}
    	}
    	else if (d== loginForm & c==goRegisterCommand) {
    		showRegister();
    	} else if (d== loginForm & c==exitCommand) {
    		quitApp();
    		System.gc();
    	}
    }
            
	//显示信息
    private void showResult(int winWhere){
    	String show;
    	// winWhere is the winning side parsed from the code 9 payload.
    	if(sideIndex==winWhere){
    		show="Your team win!!!";
    	}
    	else{
    		show="Your team lose...";
    	}
    	Alert info = new Alert("Game Result", show, null, AlertType.CONFIRMATION);
    	// Stays until the user dismisses it, instead of timing out.
    	info.setTimeout(Alert.FOREVER); 
        display.setCurrent(info); 
    }
    /**
     * Loops for the life of the application on the listening thread and never returns normally.
     */
    public void run() {
    	for(;;){//启动监听服务
    		String str = connection.receiveTwo();
    		if (debug) System.out.println("receive data from server: " + str);   
        	// The first two characters are a decimal code and the rest is the payload, so "17abc"
        	// calls refreshHouse("abc"); a non-numeric code throws NumberFormatException, which is
        	// not caught and ends the loop.
        	int data_type= Integer.parseInt(str.substring(0, 2));
        	String data_text=str.substring(2,str.length());
        	switch (data_type) {
        		case 5: //Join room
        			if(data_text.equals("full")){
        				display.setCurrent(new Alert("system", "room is full", null, AlertType.INFO));
        			} else {
        				house.refreshHouse(data_text);
        			}
        			break;         		
				case 16: //Join room succeeded           		 
					// The payload must contain at least one "*", since split returns null
					// otherwise; only the first piece refreshes the house, while BattleCanvas gets
					// the whole payload.
					String[] data=split(data_text,"*");
					house.refreshHouse(data[0]);
					showMainCanvas(1,data_text);//进入坦克大战游戏
					break;         		
				case 8:              		                	
					mainCanvas.queueMessage(data_text);
					break;
				case 9: // Battle results          		 
					mainCanvas.stop();
					showResult(Integer.parseInt(data_text));
					try{
						// Holds the listening thread for 5000 ms while the result alert shows, so
						// no server messages are handled meanwhile.
						Thread.sleep(5000);
					}catch (Exception e) {
						System.out.println("Sleep failed in ClientCanvas");
					}
					quitGame();
					break;
				case 7:
					showMainCanvas(0,data_text);
					break;
				case 17: // Update house
					house.refreshHouse(data_text);
					break;						
				case 18: // Update hall room list
					hall.updateRoomList(data_text);	
					break;
				// Unknown codes are read and ignored.
				default:
					break;
        	}       	
    	}
    }
}
