/*
 * Static store for saved games, settings, packed images, text and sound. saveGame writes the
 * chapter, room, items, door, object and chapter state, flags and the player's position into one
 * record of SAVE_STORE_NAME, and loadGameState reads the same sequence back, so the two must keep
 * the same field order. init and saveSettings keep the sound switch and the language in a two-byte
 * record through readWriteRecord. loadPackage reads packed files into byte arrays and name tables,
 * which packImage and createImageByName search to build images. text resolves string ids against
 * languageStrings and reloads a .lng resource whenever languageIndex changes, while playSound,
 * stopMusic and createPlayer drive the players array.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public abstract class Resources 
{
	public static final byte MODE_NONE = 0;
	public static final byte MODE_ARCADE = 3;
	public static final byte MODE_TASK = 1;
	public static final byte MODE_FREE = 5;
	public static final byte MODE_HELP = 2;
	public static final byte MODE_ABOUT = 4;

	/**
	 * String-table ids for the main menu entries, resolved in a single call through text(short[]);
	 * helpTitle and helpText are resolved the same way.
	 */
	public static final short[] menuItems = new short[]{0, 1, 2, 3, 4, 5, 6};
	public static final short[] helpTitle = new short[]{8, 9, 10} ;
	public static final short[] FRAME_IDS_C = new short[]{19, 20, 21, 22, 23, 24};
	public static final short[] helpText = new short[]{12, 13, 14};
	public static final short[] FRAME_IDS_E = new short[]{17};
	
    // indices into the language string table
    public static final short STR_ABOUT = 5;
    public static final short STR_SOUND = 17;
    public static final short STR_OFF = 26;
    public static final short STR_PRESS_5_TO_CHANGE = 27;
    public static final short STR_ABOUT_TEXT = 7;
    public static final short STR_HELP = 4;
    public static final short STR_ON = 25;
    public static final short STR_BACK = 16;
    public static final short STR_SETTINGS = 3;
    public static final short STR_PLEASE_WAIT = 18;
    
    /**
     * Stored as byte 0 of the setup record by saveSettings and read back in init; playSound
     * returns at once while it is false.
     */
    public static boolean soundEnabled = true;

    /**
     * Record store that holds the single game save at record id 1.
     */
    public static final String SAVE_STORE_NAME = "gameds1";
    public static final String SETTINGS_STORE_NAME = "gameds2";

    public static int displayMode = 1;
    
    /**
     * Raw image bytes that packImage pairs by index with tileImageNames for paths whose second
     * character is m.
     */
    public static byte[][] mPackage;
    public static String[] tileImageNames;
    /**
     * Paired by index with menuImageNames for paths whose second character is e.
     */
    public static byte[][] ePackage;
    public static String[] menuImageNames;

    /**
     * Record store name for the two-byte sound and language settings record.
     */
    public static final String setup = "setup";
    /**
     * Paired by index with gameImageNames for paths whose second character is o.
     */
    public static byte[][] oPackage;
    public static String[] gameImageNames;
    /**
     * Language currently held in languageStrings; because it starts equal to languageIndex (both
     * 0), text uses the built-in table without reading any file.
     */
    private static byte loadedLanguage = 0;
    private static Random random = new Random();
        
    public static RecordStore saveStore;
    /**
     * Values 0 to 5 pick cn, en, fr, de, it or es in loadLanguage; stored as byte 1 of the setup
     * record.
     */
    public static byte languageIndex = 0;
    
    /**
     * Indexed by track id; startMusic starts index 0, and stopMusic stops indexes 0 to 2.
     */
    public static Player[] players = new Player[4];
    public static int currentTrack;

    public static int volumeLevel = 3;
    public static VolumeControl volumeControl = null;
    
    /**
     * Built-in table used while no language file has been loaded; the first loadLanguage call
     * replaces it with the strings read from the file.
     */
    private static String[] languageStrings = new String[]{
     "\u65b0\u6e38\u620f",
     "\u7ee7\u7eed\u6e38\u620f",
     "\u8c03\u51fa\u8bb0\u5f55",
     "\u6e38\u620f\u8bbe\u7f6e",
     "\u5e2e\u52a9\u8bf4\u660e",
     "\u5173\u4e8e",
     "\u9000\u51fa\u6e38\u620f",

     "\u60ca\u58f0\u5c16\u53eb-\u51f6\u7075\n"+
     "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u7248\u6743\u6240\u6709\uff0c\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\n"+
     "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u662f\u793a\u4f8b\u516c\u53f8\u65d7\u4e0b\u77e5\u540d\u624b\u673a\u6e38\u620f\u54c1\u724c\n"+
     "\u793a\u4f8b\u516c\u53f8(Nasdaq: XXXX)\u662f\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b\u95e8\u6237\u548c\u4e2d\u56fd\u9886\u5148\u76842.5G\u65e0\u7ebf\u589e\u503c\u670d\u52a1\u63d0\u4f9b\u5546\n"+
     "www.games.example\n"+
     "\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\n"+
     "service@games.example",
        
     "\u6e38\u620f\u7b80\u4ecb",
     "\u6e38\u620f\u89c4\u5219",
     "\u64cd\u4f5c\u65b9\u6cd5",
     "",
        
     "\u3000\u3000\u8fd9\u662f\u4e00\u6b3e\u6545\u4e8b\u80cc\u666f\u60ca\u609a\u602a\u5f02\u7684\u5192\u9669\u89e3\u8c1c\u7c7b\u6e38\u620f\uff0c\u66f2\u6298\u7684\u60c5\u8282\u4ee5\u53ca\u4e3b\u4eba\u516c\u79bb\u5947\u7684\u906d\u9047\u6263\u4eba\u5fc3\u5f26\uff0c\u6545\u4e8b\u540e\u9762\u7684\u5185\u5e55\u8981\u9760\u73a9\u5bb6\u4e00\u6b65\u6b65\u5730\u53d1\u6398\u6e10\u6e10\u6d6e\u51fa\u6c34\u9762\u3002\u5404\u79cd\u8c1c\u9898\u4e0e\u9971\u6ee1\u7684\u60c5\u8282\u5f15\u5bfc\u4f1a\u4f7f\u73a9\u5bb6\u4e0d\u4ec5\u5728\u6e38\u620f\u8fc7\u7a0b\u4e2d\u5168\u60c5\u6295\u5165\u89e3\u51b3\u95ee\u9898\uff0c\u6e38\u620f\u540e\u4f9d\u7136\u4f1a\u5bf9\u6e38\u620f\u4e2d\u7684\u6545\u4e8b\u56de\u5473\u65e0\u7a77\u3002\u4e0d\u8bba\u662f\u4e00\u79cd\u771f\u60c5\u3001\u4e00\u79cd\u611a\u6627\u3001\u4e00\u79cd\u5360\u6709\u3001\u8fd8\u662f\u4e00\u79cd\u6beb\u65e0\u5934\u7eea\u7684\u6050\u6016\uff0c\u76f8\u4fe1\u73a9\u5bb6\u90fd\u5c06\u5728\u7b80\u5355\u800c\u7d27\u5f20\u7684\u6e38\u620f\u4e2d\u5f97\u5230\u81ea\u5df1\u4e00\u79cd\u72ec\u5230\u7684\u611f\u53d7\u3002",
     
     "\u3000\u30001\u3001\u4e3b\u89d2\u53ef\u4ee5\u54114\u4e2a\u65b9\u5411\u79fb\u52a8\u4efb\u610f\u683c\u6570\u3002\n\u3000\u30002\u3001\u4e3b\u89d2\u8d70\u8fdb\u5b89\u5168\u683c\u540e\u811a\u4e0b\u65b9\u683c\u663e\u793a\u5b89\u5168\u683c\u7684\u4ee3\u8868\u989c\u8272\uff0c\u5982\u679c\u811a\u4e0b\u65b9\u683c\u7684\u989c\u8272\u5e26\u6709\u5371\u9669\u7cfb\u6570\uff0c\u5219\u9884\u793a\u7740\u5468\u56f4\u53ef\u80fd\u5b58\u5728\u5371\u9669\uff0c\u53ef\u8c03\u51fa\u56fe\u4f8b\u67e5\u770b\u5371\u9669\u7cfb\u6570\u3002\n\u3000\u30003\u3001\u82e5\u73a9\u5bb6\u63a2\u6d4b\u5230\u9677\u9631\u7684\u4f4d\u7f6e\u53ef\u5207\u6362\u51fa\u5149\u6807\u5bf9\u5176\u8fdb\u884c\u89e3\u9664\uff0c\u7528\u6570\u5b57\u952e5\u786e\u8ba4\u3002\u6ce8\u610f\u907f\u514d\u627e\u9519\u6216\u8005\u8e29\u5230\u5371\u9669\u683c\uff0c\u5426\u5219\u4f1a\u5bf9\u4e3b\u89d2\u9020\u6210\u4f24\u5bb3\u3002\n\u3000\u30004\u3001*\u952e\u53ef\u8c03\u51fa\u6216\u53d6\u6d88\u5c0f\u5730\u56fe\uff0c\u73a9\u5bb6\u53ef\u4ee5\u6e05\u695a\u5730\u4e86\u89e3\u5230\u5df2\u901a\u8fc7\u623f\u95f4\u3001\u672a\u901a\u8fc7\u623f\u95f4\u4ee5\u53ca\u5f53\u524d\u6240\u5728\u7684\u623f\u95f4\u548c\u76ee\u7684\u5730\u3002\u5e76\u53ef\u4ece\u5c0f\u5730\u56fe\u76f4\u63a5\u79fb\u52a8\u81f3\u5141\u8bb8\u8fdb\u5165\u7684\u623f\u95f4\u3002\u5c0f\u5730\u56fe\u4e0a\u7bad\u5934\u6307\u5411\u7684\u65b9\u5411\uff0c\u5c31\u662f\u4eba\u7269\u9762\u5411\u7684\u65b9\u5411\u3002\n\u3000\u30005\u3001\u89e3\u9664\u623f\u95f4\u6240\u6709\u5371\u9669\u540e\u8fc7\u5173\uff0c\u5e76\u53ef\u5728\u623f\u95f4\u5185\u8fdb\u884c\u8c03\u67e5\uff0c\u5f15\u5bfc\u6545\u4e8b\u7684\u53d1\u5c55\u3002\n\u3000\u30006\u3001\u5728\u4efb\u52a1\u6a21\u5f0f\u65f6\uff0c\u4e3b\u89d2\u5728\u5207\u6362\u623f\u95f4\u6216\u9000\u51fa\u6e38\u620f\u65f6\u81ea\u52a8\u4fdd\u5b58\u8bb0\u5f55\uff0c\u5728\u81ea\u7531\u6a21\u5f0f\u65f6\u4e0d\u4fdd\u5b58\u8bb0\u5f55\u3002",
          
     "\u83dc\u5355\u4e2d\uff1a\n\u5de6\u8f6f\u952e\u62165\u952e\uff1a\u786e\u8ba4\n\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\n\n\u6e38\u620f\u4e2d\uff1a\n2\u30018\u30014\u30016\u952e\u6216\u65b9\u5411\u952e\uff1a\u63a7\u5236\u4e3b\u4eba\u516c\u6216\u5149\u6807\u5411\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u79fb\u52a8\n1\u952e\uff1a\u8c03\u51fa\u56fe\u4f8b\n3\u952e\uff1a\u8c03\u51fa\u5149\u6807\u7528\u4e8e\u626b\u9664\u5371\u9669\n*\u952e\uff1a\u8c03\u51fa\u5c0f\u5730\u56fe\n#\u952e\uff1a\u67e5\u770b\u7269\u54c1\n5\u952e\u6216\u4e2d\u95f4\u952e\uff1a\u5bf9\u8bdd\u4e2d\u786e\u8ba4\n\u5de6\u8f6f\u952e\uff1a\u8fd4\u56de\u4e3b\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u5c0f\u5730\u56fe\u6216\u67e5\u770b\u7269\u54c1\u65f6\u8fd4\u56de",
     "", "\u8fd4\u56de", "\u58f0\u97f3", "\u8bf7\u7a0d\u5019...", "", "", "", "", "", "", "\u5f00", "\u5173", "\u63095\u952e\u66f4\u6539", ""
};
    
    /**
     * Writes nothing outside task mode. Otherwise the whole record is built in memory before the
     * store is touched, so a failure while encoding leaves the previous save in place; any
     * exception is printed and hasSaveData keeps its old value.
     */
    public static final void saveGame(GameScreen game) 
    {
        try 
        {
        		if (game.taskMode==false) { 
        			return; 
        		}
           
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            DataOutputStream datastream = new DataOutputStream(bytestream);
            datastream.writeByte(game.chapter);
            datastream.writeByte(game.currentRoom);
            // Item slot 0 is skipped here and in loadGameState, giving one byte per slot from
            // index 1 upward.
            for (int i=1; i<game.items.length; i++) 
            {
                datastream.writeByte(game.items[i]);
            }
            // Only byte 6 of each door and byte 3 of each object are saved; the GameData array
            // shapes fix how many bytes are written, so resizing those arrays shifts every later
            // field and older saves then load misaligned.
            for (int i = 0; i < GameData.doors.length; i++) 
            {
                for (int j = 0; j < GameData.doors[i].length; j++) 
                {
                    datastream.writeByte(GameData.doors[i][j][6]);
                }
            }
            for (int i = 0; i < GameData.objects.length; i++) 
            {
                for (int j = 0; j < GameData.objects[i].length; j++) 
                {
                    datastream.writeByte(GameData.objects[i][j][3]);
                }
            }
            // Chapter and room rows start at index 1; the chapter loop matches the one in
            // loadGameState.
            for (int i=1; i < GameData.chapters.length; i++) 
            {
            		datastream.writeByte(GameData.chapters[i][2]);
            }
            // writeBoolean uses one byte per flag, so the record grows by flags.length bytes.
            for (int i=0; i < game.flags.length; i++) 
            {
                datastream.writeBoolean(game.flags[i]);
            }
            // Coordinates and direction are stored as single bytes, so only their low 8 bits
            // survive.
            datastream.writeByte(game.player.tileX);
            datastream.writeByte(game.player.tileY);
            datastream.writeByte(game.player.dir);
            for (int i=1; i < GameData.rooms.length; i++) 
            {
                datastream.writeByte(GameData.rooms[i][1]);
            }
            datastream.writeBoolean(game.piecesCombined);
            if (game.trapsLeft==0) 
            {
                datastream.writeBoolean(true);
            }
            else 
            {
                datastream.writeBoolean(false);
            }

            // DataOutputStream writes straight through to the byte stream, so the array is already
            // complete before the streams are closed.
            byte[] data = bytestream.toByteArray();
            datastream.close();
            bytestream.close();

            try 
            {
                // Deleting first leaves the reopened store empty, so writeSaveRecord takes its add
                // branch and the record gets id 1; deleting a store that does not exist throws,
                // and that is ignored.
                RecordStore.deleteRecordStore(SAVE_STORE_NAME);
            }
            catch (Exception e) 
            {
            }
            saveStore = null;
            saveStore = RecordStore.openRecordStore(SAVE_STORE_NAME, true);
            writeSaveRecord(data);
            saveStore.closeRecordStore();
            // Reached only when encoding, reopening and writing all succeeded.
            game.hasSaveData = true;
        }
        catch (Exception es) 
        {
            es.printStackTrace();
        }
    }


    /**
     * Reads the record in the exact order saveGame wrote it. Opening with create set to true turns
     * a missing store into an empty one, and that case closes the store and returns with the game
     * unchanged.
     */
    public static final void loadGameState(GameScreen game) 
    {
        try 
        {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE_NAME, true);
            if (store.getNumRecords()==0) 
            {
                store.closeRecordStore();
                return;
            }


            // Id 1 is the only record saveGame leaves in the store.
            byte[] data = store.getRecord(1);

            ByteArrayInputStream bytestream = new ByteArrayInputStream(data);
            DataInputStream datastream = new DataInputStream(bytestream);
            game.chapter = datastream.readByte();
            game.currentRoom = datastream.readByte();
            // itemCount is rebuilt as the number of nonzero slots from index 1 up; for example,
            // loaded slots 3, 0, 7 give a count of 2.
            game.itemCount = 0;
            for (int i=1; i<game.items.length; i++) 
            {
                game.items[i] = datastream.readByte();
                if (game.items[i]!=0) 
                {
                    game.itemCount++;
                }
            }
            for (int i = 0; i < GameData.doors.length; i++) 
            {
                for (int j = 0; j < GameData.doors[i].length; j++) 
                {
                    GameData.doors[i][j][6] = datastream.readByte();
                }
            }
            for (int i = 0; i < GameData.objects.length; i++) 
            {
                for (int j = 0; j < GameData.objects[i].length; j++) 
                {
                    GameData.objects[i][j][3] = datastream.readByte();
                }
            }
            for (int i = 1; i < GameData.chapters.length; i++) 
            {
                GameData.chapters[i][2] = datastream.readByte();
            }
            for (int i = 0; i < game.flags.length; i++) 
            {
                game.flags[i] = datastream.readBoolean();
            }
            byte tx = datastream.readByte();
            byte ty = datastream.readByte();
            byte dir = datastream.readByte();
            // Directions 1 to 4 select the left, right, up or down frame set; any other value
            // keeps this all-zero four-byte array.
            byte[] f = new byte[4];
            switch (dir) 
            {
                case 1:
                    f = GridUnit.dirFramesLeft;
                    break;
                case 2:
                    f = GridUnit.dirFramesRight;
                    break;
                case 3:
                    f = GridUnit.dirFramesUp;
                    break;
                case 4:
                    f = GridUnit.dirFramesDown;
                    break;
            }
            // The frames for the direction are set before the frame index is read from moveFrames
            // at step 1, and the cell is placed last.
            game.player.setFrames(f);
            game.player.pathStep = 1;
            game.player.frameIndex = game.player.moveFrames[game.player.pathStep];
            game.player.setCell(tx, ty);

            datastream.close();
            bytestream.close();
            store.closeRecordStore();
        }
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
    }


    /**
     * Adds the record when the store is empty, otherwise overwrites record 1, so the save always
     * lives at id 1. Failures are passed on to saveGame, which then leaves hasSaveData alone.
     */
    private static void writeSaveRecord(byte[] encodedData) throws Exception 
    {
        try 
        {
            if (saveStore.getNumRecords()==0) 
            {
                saveStore.addRecord(encodedData, 0, encodedData.length);
            }
            else 
            {
                saveStore.setRecord(1, encodedData, 0, encodedData.length);
            }
        }
        catch (Exception exp) 
        {
            throw exp;
        }
    }



      /**
       * Handles a store with a single record. With readFlag true it returns record 1, or null when
       * the store is empty or any step fails. With readFlag false it deletes the store, recreates
       * it and stores data, and always returns null. A write with null data returns at once.
       */
      public static final byte[] readWriteRecord(boolean readFlag, byte[] data, String recName) 
    {
        byte[] ret = null;
        if (data==null && !readFlag) 
        {
            return null;
        }
        if (!readFlag) 
        {
            try 
            {
                // If the delete fails while the store still exists, its records remain and the
                // write below goes through setRecord(1) instead of addRecord.
                RecordStore.deleteRecordStore(recName);
            }
            catch (Exception ex) 
            {
            }
        }
        try 
        {
            RecordStore store = RecordStore.openRecordStore(recName, true);
            if (store.getNumRecords()==0) 
            {
                // Reading an empty store leaves ret null.
                if(!readFlag) store.addRecord(data, 0, data.length);
            }
            else 
            {
                if (readFlag) 
                {
                    ret = store.getRecord(1);
                }
                else 
                {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e) 
        {
        }
        return ret;
    }
    
    /**
     * Byte 0 nonzero turns sound on and byte 1 becomes the language index, so the record {1, 2}
     * gives sound on and language 2. With no record, the defaults stay.
     */
    public static final void init() 
    {
        try 
        {
            byte[] data = readWriteRecord(true, null, setup);
            if (data==null) 
            {
                return;
            }
            soundEnabled = data[0]!=0;
            languageIndex = data[1];
        }
        catch (Exception e) 
        {
        }
    }
    /**
     * Writes the two-byte layout that init reads, with sound on stored as 1.
     */
    public static final void saveSettings() 
    {
        try 
        {
            byte[] data = new byte[2];
            data[0] = (byte) (soundEnabled ? 1 : 0);
            data[1] = languageIndex;

            readWriteRecord(false, data, setup);
        }
        catch (Exception e) 
        {
        }
    }
    /**
     * Searches names in order for an exact match and decodes the bytes at the same index in datas.
     * Returns null when no name matches; with duplicate names, the first match wins.
     */
    public static final Image createImageByName(String name, String[] names, byte[][] datas) 
    {
        Image plane = null;
        for (int i=0; i<names.length; i++) 
        {
            if (names[i].equals(name)) 
            {
                plane = Image.createImage(datas[i], 0, datas[i].length);
                break;
            }
        }
        return plane;
            }

    // draws the width x height part of the image at (srcX, srcY) to (destX, destY), then resets the clip to the full screen
    public static final void drawImageRegion(int srcX, int srcY, int width, int height, int destX, int destY, Graphics g, Image image) 
    {
        // Example: with srcX 16, srcY 0, width 16 and destX 40, the image origin lands at x 24, so
        // the clip window 40..55 shows source columns 16..31.
        g.setClip(destX, destY, width, height);
        g.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        // 176 by 208 is the full drawing area, restored after every call.
        g.setClip(0, 0, 176, 208);
    }

    public static final Image packImage(String category) 
    {
        Image img = null;
        try 
        {
            // The character at index 1 selects a table and the name starts at index 3; for example
            // "/e/z.png" looks up "z.png" in the menu art. Anything else is loaded as a resource
            // path. A string shorter than 2 characters throws, and null is returned.
            if (category.substring(1, 2).equals("m")) 
            {
                // A table that was never loaded is null and throws here, and the catch turns that
                // into a null image.
                img = Resources.createImageByName(category.substring(3), 
                            Resources.tileImageNames, 
                            Resources.mPackage);
                return img;
            }
            if (category.substring(1, 2).equals("o")) 
            {
                img = Resources.createImageByName(category.substring(3), 
                        Resources.gameImageNames, Resources.oPackage);
                return img;
            }
            if (category.substring(1, 2).equals("e")) 
            {
                img = Resources.createImageByName(category.substring(3), 
                        Resources.menuImageNames, Resources.ePackage);
                return img;
            }
            else 
            {
                    // Only paths without an m, o or e selector reach here; createImage treats the
                    // string as a resource name.
                    img = Image.createImage(category);
            }
        }
        catch (Exception e) 
        {
        }
        return img;
            }
    /**
     * Returns null instead of throwing when the resource is missing or cannot be decoded.
     */
    public  static final Image loadImage(String name) {
        Image img = null;
        try 
        {
            img = Image.createImage(name);
        }
        catch (Exception e) 
        {
        }
        return img;
    }

    /**
     * Package layout: the UTF string PKG0, an int count, count pairs of a UTF name and an int
     * length, then the file bodies back to back in the same order. Returns null on a wrong header
     * or a missing resource, because reading from the null stream throws and is caught.
     */
    public static final byte[][] loadPackage(String path, int pkgType) 
    {
        byte[][] dataArray = null;
        int i = 0;
        try 
        {
            InputStream in = new Object().getClass().getResourceAsStream(path);
            DataInputStream ds = new DataInputStream(in);
            if (0!=ds.readUTF().compareTo("PKG0")) 
            {
                return null;
            }
            int count = ds.readInt();
            dataArray = new byte[count][];
            short[] fileLens = new short[count];
            String[] fileNames = new String[count];
            for (i=0; i<count; i++) 
            {
                fileNames[i] = ds.readUTF();
                // Lengths are narrowed to short, so a stored length above 32767 turns negative;
                // the allocation below then throws, and the partly filled array is returned
                // without any names being stored.
                fileLens[i] = (short) ds.readInt();
            }
            for (i=0; i<count; i++) 
            {
                dataArray[i] = new byte[fileLens[i]];
                ds.readFully(dataArray[i]);
            }
            // pkgType 0 is map tiles, 1 is game images and 2 is menu art; any other value stores no
            // names.
            switch (pkgType) 
            {
                case 0:
                    tileImageNames = fileNames;
                    break;
                case 1:
                    gameImageNames = fileNames;
                    break;
                case 2:
                    menuImageNames = fileNames;
                    break;
            }
            ds.close();
        }
        catch (Exception e) 
        {
        }
        return dataArray;
    }

    // random int with the sign bit cleared
    public static int random() 
    {
        // Shifting left drops bit 31 and the unsigned shift brings in a zero, which gives 0 to
        // Integer.MAX_VALUE; for example, -1 becomes 0x7FFFFFFF.
        return (random.nextInt()<<1)>>>1;
    }

    /**
     * Reloads the table on the first call after languageIndex changes; for example, switching to 1
     * reads /en.lng. An id past the end of the table throws ArrayIndexOutOfBoundsException.
     */
    public static final String text(int strId) 
    {
        if (languageIndex!=loadedLanguage || languageStrings==null) 
        {
            loadLanguage();
        }
        return languageStrings[strId];
    }
    /**
     * File format: a short count followed by that many UTF strings.
     */
    private static final void loadLanguage() 
    {
        try 
        {
            String fileName = "";
            switch (languageIndex) 
            {
                case 0:
                    fileName = "cn";
                    break;
                case 1:
                    fileName = "en";
                    break;
                case 2:
                    fileName = "fr";
                    break;
                case 3:
                    fileName = "de";
                    break;
                case 4:
                    fileName = "it";
                    break;
                case 5:
                    fileName = "es";
                    break;
                }
                // An index outside 0 to 5 leaves fileName empty and requests /.lng.
                InputStream in = new Object().getClass().getResourceAsStream("/"+fileName+".lng");
                DataInputStream ds = new DataInputStream(in);
                int count = (int)ds.readShort();
                languageStrings = new String[count];
                for (int i=0; i<count; i++) 
                {
                    languageStrings[i] = ds.readUTF();
                }
                ds.close();
            }
            catch (Exception e) 
            {
            }
            // Set even when loading failed, so the same language is not tried again until
            // languageIndex changes.
            loadedLanguage = languageIndex;
    }
    /**
     * Maps each id to its string in order; a null array returns null after the table check.
     */
    public final static String[] text(short[] strIds)
    {
    		if (languageIndex!=loadedLanguage || languageStrings==null) 
        {
            loadLanguage();
        }
        if (strIds==null) 
        {
            return null;
        }
        String[] retStrs = new String[strIds.length];
        for (int i=0; i<strIds.length; i++) 
        {
        		retStrs[i] = languageStrings[strIds[i]];
        }
        return retStrs;
    }
    
    /**
     * Does nothing while sound is off or while player 1 or 2 is started, so no other track can cut
     * those two short. Players 1 and 2 must exist, since their state is read on every call.
     */
    public static void playSound(int trackId) 
    {
        if (!soundEnabled) {
            return;
        }
        if (players[1].getState()==Player.STARTED || 
            players[2].getState()==Player.STARTED) 
        {
            return;
        }
        currentTrack = trackId;
        // Stopping tracks 0 to 2 first keeps only one of them playing at a time.
        stopMusic();
        try 
        {
            players[currentTrack].start();
        }
        catch (Exception ex) 
        {
        }
    }
    // track 0 is the music
    public static void startMusic() 
    {
        playSound(0);
    }
    /**
     * All three stops share one try, so an exception from one player, such as a null entry, skips
     * the stops after it.
     */
    public static void stopMusic() 
    {
        if (players!=null) 
        {
            try 
            {
                players[0].stop();
                players[1].stop();
                players[2].stop();
            }
            catch (Exception exp) 
            {
            }
        }
    }
    /**
     * Loads a MIDI resource; returns null when the file is missing or no player can be created for
     * it.
     */
    public static Player createPlayer(String fileName) 
    {
        Player player = null;
        try 
        {
            player = Manager.createPlayer("".getClass().getResourceAsStream(fileName), "audio/midi");
        }
        catch (Exception e) 
        {
        }
        return player;
    }
}
