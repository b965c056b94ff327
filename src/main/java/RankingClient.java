/*
 * Runs ranking-server and SMS tasks on a background thread and reports the outcome to GameCanvas
 * through shared statics. The constructor stores the task number, and run dispatches on it: 0
 * registers a user id, 3 posts the best score and reads back ten ranking entries, 4 changes the
 * stored mobile number and then posts the score, 5 downloads the flack list into a record store,
 * and 6 fetches that list when no download URL exists and then sends an SMS. Failures set
 * resultCode 1 and busy 3, and later steps of a task run only while resultCode is not 1. Because
 * task, state and resultCode are static, constructing another client overwrites them for every
 * running client.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class RankingClient extends Thread {
    /**
     * Null until an id is known in this run; updateRanking and changeMobile call registerUser
     * first when it is null.
     */
    public static byte[] userIdBytes;
    public static String userId;
    /**
     * Starts true in the static block. The first gateway request of a run is either sent twice
     * (registerUser and png downloads repeat the GET) or preceded by an extra connection
     * (updateRanking, changeMobile, and loadFlackList through updateRanking), after which this is
     * cleared.
     */
    public static boolean firstRequest;
    /**
     * False from the static block; when true, requests go straight to the ranking host with no
     * X-Online-Host header and no first-request handling.
     */
    static boolean useDirectAddress;
    /**
     * Set to -1 by the constructor until a step decides it, then 0 for success or 1 for failure;
     * run checks it between steps.
     */
    static int resultCode;
    static int state;
    /**
     * Raw bytes of the downloaded list; loadFlackList clears this and flackText once parsing
     * starts.
     */
    public byte[] flackData;
    public String flackText;
    /**
     * Static, so run and the success checks in updateRanking and loadFlackList read the task of
     * the most recently constructed client.
     */
    static int task;
    static String errorMessage;
    // the WAP gateway's host:port; the JAD property Ranking-Gateway overrides it
    static String gateway = "10.0.0.172:80";

    /**
     * Resets the shared statics, so a client that is still running also sees resultCode back at -1
     * and the new task number.
     */
    public RankingClient(int newTask) {
        state = 0;
        task = newTask;
        resultCode = -1;
    }

    /**
     * Task 0 reports only on failure, through registerUser's catch block; task numbers with no
     * case, such as 1 and 2, do nothing.
     */
    public void run() {
        switch (task) {
        case 0:
            registerUser();
            break;

        case 3:
            updateRanking();
            if (resultCode == 0) {
                GameCanvas.busy = 0;
                notifyDone();
            }
            break;

        // With no typed number, changeMobile is skipped. changeMobile leaves resultCode at -1 when
        // it succeeds, so updateRanking then runs, and its success is what sets 0.
        case 4:
            if (GameCanvas.currentText != null)
                changeMobile();
            if (resultCode != 1)
                updateRanking();
            if (resultCode == 0) {
                if (GameCanvas.currentText != null)
                    GameCanvas.savedPhone = GameCanvas.currentText;
                System.out.println(GameCanvas.savedPhone);
                GameCanvas.inputActive = false;
                if (GameCanvas.gameStatus == 31) {
                    // back to the volume row; nothing else on the settings screen clears busy 2
                    GameCanvas.menuSelection = 0;
                    GameCanvas.busy = 0;
                }
                notifyDone();
            }
            break;

        case 5:
            loadFlackList();
            if (resultCode == 0) {
                GameCanvas.busy = 0;
                notifyDone();
            }
            break;

        // With a missing or blank download URL the list is fetched first. For task 6,
        // loadFlackList does not mark success, so the SMS step decides the result unless the fetch
        // failed.
        case 6:
            if (GameCanvas.downloadUrl == null || GameCanvas.downloadUrl.trim().equals(""))
                loadFlackList();
            if (resultCode != 1)
                sendSms(GameCanvas.friendPhone, "\u6211\u8FD9\u4E24\u5929\u53D1\u73B0\u4E86\u4E00\u4E2A\u8D85\u9177\u8D85\u597D\u73A9\u7684\u624B\u673A\u6E38\u620F--\u300A\u7231\u53EF\u7231--\u6781\u54C1\u5927\u9C7C\u5403\u5C0F\u9C7C\u300B\uFF0C\u4E00\u8D77\u6765\u73A9\u73A9\u770B\u5427\uFF01\u624B\u673A\u4E0B\u8F7D\u5730\u5740\uFF1A".concat(GameCanvas.downloadUrl));
            if (resultCode == 0) {
                GameCanvas.busy = 0;
                notifyDone();
            }
            break;
        }
    }

    // restarts the 16-frame count of the result message: 59 then clears busy 2 or 3 and the
    // message box busy 3 after it; where the run already set busy 0 (tasks 3, 5, 6, and 4 on 31)
    // only the count is reset
    public static void notifyDone() {
        GameCanvas.messageTicks = 0;
    }

    /**
     * Fetches an id from getid.jsp only when the userinfor store holds no records, trims it and
     * adds it as the store's first record. When records already exist, nothing is fetched and
     * userId and userIdBytes keep their values. On any exception the store is closed, the error
     * text is kept, and the result is failure with busy 3.
     */
    static void registerUser() {
        RecordStore userinforRS = null;
        try {
            userinforRS = RecordStore.openRecordStore("userinfor", true);
            if (userinforRS.getNumRecords() == 0) {
                if (useDirectAddress) {
                    userIdBytes = httpGet("http://203.0.113.10/wap/ranking/heavyweapon/getid.jsp", null);
                } else {
                    // requests go through the WAP gateway, naming the real host in X-Online-Host
                    userIdBytes = httpGet("http://" + gateway + "/wap/ranking/heavyweapon/getid.jsp", "203.0.113.10");
                    // On the first gateway request a successful reply is discarded and the GET is
                    // sent again; the second reply is the one kept.
                    if (firstRequest && userIdBytes != null) {
                        userIdBytes = httpGet("http://" + gateway + "/wap/ranking/heavyweapon/getid.jsp", "203.0.113.10");
                        firstRequest = false;
                    }
                }
                userId = "";
                // Each byte is widened to one char, so only single-byte text comes through intact;
                // for example, bytes 0x34 0x32 give "42".
                for (int i = 0; i < userIdBytes.length; i++)
                    userId = userId + (char) userIdBytes[i];

                System.out.println((new StringBuffer()).append("userIDStr = ").append(userId).toString());
                userId = userId.trim();
                // Rebuilt from the trimmed id, so the stored record and later null checks both use
                // the trimmed value.
                userIdBytes = userId.getBytes();
                userinforRS.addRecord(userId.getBytes(), 0, userId.getBytes().length);
                userinforRS.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameCanvas.closeStore(userinforRS);
            errorMessage = e.toString();
            resultCode = 1;
            GameCanvas.busy = 3;
            notifyDone();
        }
    }

    /**
     * Posts id and best score to updateranking.jsp, then parses the reply into ten "mobile+score"
     * strings in GameCanvas.allScores and saves them. Any exception, including a malformed reply,
     * takes the failure path with resultCode 1 and busy 3.
     */
    void updateRanking() {
        DataOutputStream ostream = null;
        InputStream istream = null;
        try {
            if (userIdBytes == null)
                registerUser();
            String param = null;
            // The first gateway request opens a connection, opens and closes its input stream
            // without posting anything, then clears the flag before the real request.
            if (firstRequest && !useDirectAddress) {
                HttpConnection hc = (HttpConnection) Connector.open("http://" + gateway + "/wap/ranking/heavyweapon/updateranking.jsp", Connector.READ_WRITE, true);
                hc.setRequestProperty("X-Online-Host", "203.0.113.10");
                hc.openInputStream().close();
                hc.close();
                firstRequest = false;
            }
            HttpConnection hconn = null;
            if (useDirectAddress) {
                hconn = (HttpConnection) Connector.open("http://203.0.113.10/wap/ranking/heavyweapon/updateranking.jsp");
            } else {
                hconn = (HttpConnection) Connector.open("http://" + gateway + "/wap/ranking/heavyweapon/updateranking.jsp", Connector.READ_WRITE, true);
                hconn.setRequestProperty("X-Online-Host", "203.0.113.10");
            }
            // The score is the text after the first three characters of topScores[0], parsed and
            // reformatted; "XXX00420" gives score=420, and a non-numeric tail throws into the
            // failure path.
            param = "id=" + userId + "&score=" + Integer.toString(Integer.parseInt(GameCanvas.topScores[0].substring(3)));
            hconn.setRequestMethod("POST");
            hconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is the default-charset byte count of param, the same bytes that are
            // written next.
            hconn.setRequestProperty("Content-Length", Integer.toString(param.getBytes().length));
            ostream = hconn.openDataOutputStream();
            ostream.write(param.getBytes());
            ostream.close();
            istream = hconn.openInputStream();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int b;
            while ((b = istream.read()) != -1) {
                bout.write(b);
            }
            istream.close();
            hconn.close();
            // The whole body is read byte by byte until end of stream and then decoded as UTF-8.
            String reply = new String(bout.toByteArray(), "UTF-8");
            int barIndex = 0;
            int colonIndex = 0;
            int i = 0;
            String score = "";
            String mob = "";
            reply = reply.trim();
            System.out.println(reply);
            // The player name is whatever follows the last colon of the trimmed reply, and it is
            // empty when the reply ends with a colon.
            GameCanvas.defaultPlayerName = reply.substring(reply.lastIndexOf(':') + 1);
            // entries look like "score|mobile:"; only the last four digits of the mobile are kept
            while (i < 10) {
                // Both indices are searched from the start of the remaining reply. Each pass
                // consumes one entry, so a reply with fewer than ten entries makes substring throw
                // and takes the failure path.
                barIndex = reply.indexOf("|");
                colonIndex = reply.indexOf(":");
                score = reply.substring(0, barIndex);
                System.out.println(mob);
                // An empty mobile, or one starting with n or N, shows as "XXXX". For example,
                // "1500|13912345678:" gives "56781500", and "900|null:" gives "XXXX900".
                if (colonIndex - barIndex > 1 && reply.charAt(barIndex + 1) != 'n' && reply.charAt(barIndex + 1) != 'N') {
                    mob = reply.substring(barIndex + 1, colonIndex);
                    // A mobile shorter than four characters makes this substring throw.
                    mob = mob.substring(mob.length() - 4);
                    if (mob.trim().equals(""))
                        mob = "XXXX";
                } else {
                    mob = "XXXX";
                }
                GameCanvas.allScores[i++] = mob + score;
                // Drops the entry just read, including its colon.
                reply = reply.substring(colonIndex + 1);
            }
            GameCanvas.saveScores();
            // Only the first successful download switches inputMode from 0 to 1 and scrolls the
            // ranking to the top.
            if (GameCanvas.inputMode == 0) {
                GameCanvas.inputMode = 1;
                GameCanvas.rankScroll = 0;
            }
            // Tasks 5 and 6 reach this method only as loadFlackList's warm-up request, so success
            // is reported only for tasks 3 and 4.
            if (task != 6 && task != 5) {
                resultCode = 0;
                GameCanvas.busy = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.toString();
            resultCode = 1;
            GameCanvas.busy = 3;
            notifyDone();
        }
    }

    /**
     * Posts id and the typed number to changemobile.jsp and, after an HTTP 200, stores the number
     * in userinfor. Success leaves resultCode untouched; failure sets 1 and busy 3.
     */
    static void changeMobile() {
        RecordStore userinforRS = null;
        DataOutputStream ostream = null;
        try {
            if (userIdBytes == null)
                registerUser(); // before opening: on a first registration registerUser closes the store
            userinforRS = RecordStore.openRecordStore("userinfor", true);
            String param = null;
            // The warm-up here only opens and closes a connection, without sending anything.
            if (firstRequest && !useDirectAddress) {
                HttpConnection hc = (HttpConnection) Connector.open("http://" + gateway + "/wap/ranking/heavyweapon/changemobile.jsp", Connector.READ_WRITE, true);
                hc.setRequestProperty("X-Online-Host", "203.0.113.10");
                hc.close();
                firstRequest = false;
            }
            HttpConnection hconn = null;
            if (useDirectAddress) {
                hconn = (HttpConnection) Connector.open("http://203.0.113.10/wap/ranking/heavyweapon/changemobile.jsp");
            } else {
                hconn = (HttpConnection) Connector.open("http://" + gateway + "/wap/ranking/heavyweapon/changemobile.jsp", Connector.READ_WRITE, true);
                hconn.setRequestProperty("X-Online-Host", "203.0.113.10");
            }
            // The number is appended as typed, without URL encoding.
            param = "id=" + userId + "&mobile=" + GameCanvas.currentText;
            hconn.setRequestMethod("POST");
            hconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            hconn.setRequestProperty("Content-Length", Integer.toString(param.getBytes().length));
            ostream = hconn.openDataOutputStream();
            ostream.write(param.getBytes());
            ostream.close();
            // the POST is only sent once the response is asked for
            if (hconn.getResponseCode() != HttpConnection.HTTP_OK)
                throw new IOException("changemobile.jsp: HTTP " + hconn.getResponseCode());
            hconn.close();
            // The id is record 1 and the mobile is record 2; RMS record ids start at 1. With fewer
            // than two records the number is added, otherwise record 2 is overwritten.
            if (userinforRS.getNumRecords() < 2)
                userinforRS.addRecord(GameCanvas.currentText.getBytes(), 0, GameCanvas.currentText.getBytes().length);
            else
                userinforRS.setRecord(2, GameCanvas.currentText.getBytes(), 0, GameCanvas.currentText.getBytes().length);
            userinforRS.closeRecordStore();
            System.out.println((new StringBuffer()).append("mobile = ").append(GameCanvas.currentText).toString());
        } catch (Exception e) {
            e.printStackTrace();
            GameCanvas.closeStore(userinforRS);
            errorMessage = e.toString();
            resultCode = 1;
            GameCanvas.busy = 3;
            notifyDone();
        }
    }

    /**
     * Downloads wap_m.txt, replaces the flack store with one record per "&&"-separated entry, and
     * then has GameCanvas reload its share records. Failure at any point closes the store and sets
     * resultCode 1 and busy 3.
     */
    public void loadFlackList() {
        RecordStore flackRS = null;
        try {
            String listFile = "wap_m.txt";
            // On the first gateway request a full updateRanking serves as the warm-up; its own
            // failure does not stop the list download.
            if (firstRequest && !useDirectAddress) {
                updateRanking();
                firstRequest = false;
            }
            if (useDirectAddress)
                flackData = httpGet((new StringBuffer()).append("http://203.0.113.10/wap/ranking/heavyweapon/").append(listFile).toString(), null);
            else
                flackData = httpGet((new StringBuffer()).append("http://" + gateway + "/wap/ranking/heavyweapon/").append(listFile).toString(), "203.0.113.10");
            // A null download from httpGet makes this constructor throw, which takes the failure
            // path before the cached store is touched.
            flackText = new String(flackData, "UTF-8");
            // the cached list is dropped only once the new list has arrived
            flackRS = RecordStore.openRecordStore("flack", true);
            // RMS cannot delete an open store, so the store is opened (creating it if missing),
            // closed, deleted, and then reopened empty.
            flackRS.closeRecordStore();
            RecordStore.deleteRecordStore("flack");
            flackRS = RecordStore.openRecordStore("flack", true);
            System.out.println((new StringBuffer()).append("flackAllStr = ").append(flackText).toString());
            flackText = flackText.trim();
            // Clearing these references leaves remainFlackList as the only copy of the list text.
            flackData = null;
            String remainFlackList = flackText;
            flackText = null;
            String separator = "&&";
            // each "&&"-separated entry is stored as one record: png names are downloaded, other text is stored as UTF
            for (int separatorIndex = remainFlackList.indexOf(separator); separatorIndex != -1; separatorIndex = remainFlackList.indexOf(separator)) {
                String name = remainFlackList.substring(0, separatorIndex).trim();
                // An empty entry is stored as the text "null", so it still takes a record and
                // later entries keep their order. For example, "a.png&&Hi&&&&End" gives png data,
                // "Hi", "null", "End".
                if (name == null || name.equals(""))
                    name = "null";
                // Any name that contains ".png" counts as an image, wherever the text appears in
                // the name.
                if (name.indexOf(".png") != -1) {
                    byte[] datas = null;
                    if (useDirectAddress) {
                        datas = httpGet((new StringBuffer()).append("http://203.0.113.10/wap/ranking/heavyweapon/").append(name).toString(), null);
                    } else {
                        datas = httpGet((new StringBuffer()).append("http://" + gateway + "/wap/ranking/heavyweapon/").append(name).toString(), "203.0.113.10");
                        // As in registerUser, the first successful gateway reply is replaced by a
                        // second GET.
                        if (firstRequest && datas != null) {
                            datas = httpGet((new StringBuffer()).append("http://" + gateway + "/wap/ranking/heavyweapon/").append(name).toString(), "203.0.113.10");
                            firstRequest = false;
                        }
                    }
                    // A failed image download leaves datas null, and this line then throws into
                    // the failure path.
                    flackRS.addRecord(datas, 0, datas.length);
                } else {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    DataOutputStream dout = new DataOutputStream(bout);
                    dout.writeUTF(name);
                    byte datas[] = bout.toByteArray();
                    flackRS.addRecord(datas, 0, datas.length);
                }
                remainFlackList = remainFlackList.substring(separatorIndex + separator.length());
            }

            // Whatever follows the last separator is always stored as UTF text, even if it names a
            // png.
            String name = remainFlackList.trim();
            if (name == null || name.equals(""))
                name = "null";
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeUTF(name);
            byte datas[] = bout.toByteArray();
            flackRS.addRecord(datas, 0, datas.length);
            flackRS.closeRecordStore();
            flackRS = null;
            // Runs only after the store has been fully written and closed.
            GameCanvas.loadShareRecords();
            // For task 6 the SMS step still follows, so success is left to sendSms.
            if (task != 6) {
                resultCode = 0;
                GameCanvas.busy = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameCanvas.closeStore(flackRS);
            errorMessage = e.toString();
            resultCode = 1;
            GameCanvas.busy = 3;
            notifyDone();
        }
    }

    /**
     * Sends text to phone over the messaging API. Any throwable while sending, or an exception on
     * close, counts as failure: resultCode 1 and busy 3. Otherwise the result is resultCode 0 and
     * busy 2.
     */
    public void sendSms(String phone, String text) {
        boolean success = true;
        if (Runtime.getRuntime().totalMemory() == 8000000L)
            success = true;
        MessageConnection smsconn = null;
        try {
            String address = (new StringBuffer()).append("sms://").append(phone).toString();
            smsconn = (MessageConnection) Connector.open(address);
            TextMessage txtmessage = (TextMessage) smsconn.newMessage("text");
            txtmessage.setAddress(address);
            txtmessage.setPayloadText(text);
            smsconn.send(txtmessage);
        } catch (Throwable t) {
            t.printStackTrace();
            success = false;
        }
        if (smsconn != null) {
            try {
                smsconn.close();
            } catch (Exception ioe) {
                ioe.printStackTrace();
                success = false;
            }
        }
        if (success) {
            resultCode = 0;
            GameCanvas.busy = 2;
            System.out.println("sendSMS OK");
        } else {
            resultCode = 1;
            GameCanvas.busy = 3;
            notifyDone();
        }
    }

    /**
     * Performs a GET on url, adding X-Online-Host when onlineHost is non-null, and returns the
     * body. It returns null on a non-200 status, a null connection or stream, or any throwable.
     */
    public static byte[] httpGet(String url, String onlineHost) {
        HttpConnection hconn = null;
        InputStream istream = null;
        byte data[] = null;
        try {
            hconn = (HttpConnection) Connector.open(url);
            if (hconn == null)
                return null;
            hconn.setRequestMethod("GET");
            hconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (onlineHost != null)
                hconn.setRequestProperty("X-Online-Host", onlineHost);
            if (hconn.getResponseCode() != HttpConnection.HTTP_OK)
                return null;
            istream = hconn.openInputStream();
            if (istream == null)
                return null;
            // When the length is known, at most len bytes are read in chunks of up to 1024; for
            // example, 2500 bytes arrive as 1024, 1024 and 452. An unknown length (getLength gives
            // -1) is read byte by byte until end of stream.
            int len = (int) hconn.getLength();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (len > 0) {
                int actual = 0;
                byte chunk[] = new byte[1024];
                int bytesread;
                while (actual < len && (bytesread = istream.read(chunk, 0, Math.min(chunk.length, len - actual))) != -1) {
                    bos.write(chunk, 0, bytesread);
                    actual += bytesread;
                }

            } else {
                int ch;
                while ((ch = istream.read()) != -1)
                    bos.write(ch);
            }
            bos.close();
            data = bos.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            data = null;
        } finally {
            // Errors while closing are only printed and do not change the returned data.
            try {
                if (istream != null)
                    istream.close();
                if (hconn != null)
                    hconn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (data != null)
            return data;
        else
            return null;
    }

    static {
        // Static defaults; firstRequest starts true, so the first gateway request of a run gets
        // the extra request described above.
        userId = "";
        errorMessage = "";
        firstRequest = true;
        useDirectAddress = false;
        // The override takes effect only if the MIDlet instance already exists when this class
        // initializes; a blank property value is ignored, and the value is trimmed.
        String g = RA.m_midlet == null ? null : RA.m_midlet.getAppProperty("Ranking-Gateway");
        if (g != null && g.trim().length() > 0)
            gateway = g.trim();
    }
}
