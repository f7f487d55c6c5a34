/*
 * Builds binary request frames for a device, sends each over the socket that App supplies, and
 * hands the parsed reply to an Android Handler. Each request method starts its own thread and
 * writes a frame whose first 16 bytes form a header: an unused byte, the protocol type, the header
 * type, a sequence byte, eight zeros, then a four-byte length whose last byte carries the frame
 * size. The thread then polls the input stream until bytes arrive, completes the frame through
 * readResponse and parses it with MySocketRsp. In finally it closes the streams and socket and
 * posts a Message whose obj is the reply, or null after a failure or timeout. The hex helpers
 * format bytes for log output.
 */
package com.fenvitor.mosaic_mini.util;

import android.os.Handler;
import android.os.Message;

import com.fenvitor.mosaic_mini.App;
import com.fenvitor.mosaic_mini.Constant;
import com.fenvitor.mosaic_mini.model.tcp.AP;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no state besides TIMEOUT, and every method is static; each request method owns its streams
 * only for the life of its thread.
 */
public class MySocketUtil {

    /**
     * Milliseconds a request thread waits for the first reply bytes; each thread starts counting
     * before it builds its frame, and login never checks it.
     */
    private static final long TIMEOUT = 8000;

    public static String toHexString(byte b) {
        // Masking with 0xFF turns the signed byte into 0..255, so negative bytes do not print as
        // ffffffxx. Single digits get a leading zero: (byte)-1 gives "ff" and 10 gives "a", which
        // becomes "0a".
        String s = Integer.toHexString(b & 0xFF);
        if (s.length() == 1) {
            return "0" + s;
        } else {
            return s;
        }
    }

    /**
     *
     * @param hex 要转化的数值
     * @param byteSize 字节个数
     * @return 前面补0后的16进制字符串
     */
    public static String toHexString(int hex, int byteSize) {
        // Pads on the left to byteSize*2 digits, e.g. hex 0x1F with byteSize 2 gives "1f" and then
        // "001f". A longer string is kept whole, because addCount is then negative and the loop
        // does not run; a negative hex always yields eight digits from Integer.toHexString.
        StringBuilder sb = new StringBuilder(Integer.toHexString(hex));
        int len = sb.toString().length();
        if(len != byteSize * 2){
            int addCount = byteSize * 2 - sb.toString().length();
            for (int i = 0; i < addCount; i++) {
                sb.insert(0, "0");
            }
        }
        return sb.toString();
    }

    public static String bytesToString(byte[] arr, String sep) {
        // A null array gives "<null>", an empty one gives "{}", and {0x0a, (byte)0xFF} with ","
        // gives "{0a,ff}".
        if (arr == null) {
            return "<null>";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        for (int i = 0; i < arr.length; i++) {
            sb.append(MySocketUtil.toHexString(arr[i]));
            if (i != arr.length - 1) {
                sb.append(sep);
            }
        }
        sb.append("}");
        return sb.toString();
    }

    public static byte[] listToArray(List<Byte> list){
        // Unboxes the list in order; a null element throws NullPointerException during unboxing.
        byte[] arr = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            arr[i] = list.get(i);
        }
        return arr;
    }

    /**
     * Reads one reply frame: the bytes already arrived, then the rest of the total length that its
     * header announces, as a reply may arrive in several TCP segments.
     */
    private static byte[] readResponse(InputStream ins, int available) throws IOException {
        DataInputStream in = new DataInputStream(ins);
        // Reading at least 16 bytes, the header size the requests below use, gives the head parser
        // a whole header. readFully blocks until that many arrive, or throws EOFException if the
        // stream ends first.
        byte[] response = new byte[Math.max(available, 16)];
        in.readFully(response);
        int total = MySocketHead.parseFromBytes(response).getLength_Content();
        // Example: 10 bytes available makes the first read wait for 16; a header announcing 40
        // grows the array to 40 and reads the other 24 at offset 16. When the total is not larger,
        // the array keeps the length that was read.
        if (total > response.length) {
            int read = response.length;
            response = Arrays.copyOf(response, total);
            in.readFully(response, read, total - read);
        }
        return response;
    }

    public static void login(final App app, final Handler handler){

        // The socket work runs on a new thread because Android forbids network I/O on the main
        // thread, so the result reaches the caller only through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside try so that finally can close them; they stay null if
                // getmSocket or a stream call throws.
                InputStream ins = null;
                DataOutputStream outs = null;
                MySocketRsp rsp = null;
                Socket socket = null;
                try {
                    // One connection carries the request and its reply, as in the other requests.
                    socket = app.getmSocket();
                    ins = socket.getInputStream();
                    outs = new DataOutputStream(socket.getOutputStream());
                    // Header: protocol type 0x01, header type 0x0a and sequence byte 0x01, then
                    // eight zeros and a length whose last byte is 0x50, i.e. 80: 16 header bytes
                    // plus two 32-byte fields.
                    outs.writeByte(0x00); //未使用
                    outs.writeByte(0x01); //协议类型
                    outs.writeByte(0x0a); // 主控信息字头（主控信息请求）
                    outs.writeByte(0x01); //任务序列号
                    for (int i = 0; i < 8; i++) {
                        outs.writeByte(0x00);
                    }
                    outs.writeByte(0);
                    outs.writeByte(0);
                    outs.writeByte(0);
                    outs.writeByte(0x50); //请求总长度（80字节）

                    /**************** 用户名***********************/
                    outs.writeByte(0x61); //"admin"  user name
                    outs.writeByte(0x64);
                    outs.writeByte(0x6D);
                    outs.writeByte(0x69);
                    outs.writeByte(0x6E);
                    // 用户名长度不够就加0
                    for (int i = 0; i < 32-Constant.INSTANCE.getDEFAULT_USERNAME().length(); i++) {
                        // The padding count comes from the constant's length, not from the bytes
                        // written above, so the field totals 32 only while the two match; the
                        // password field follows the same rule.
                        outs.writeByte(0);
                    }

                    /**************** 密码 ***********************/
                    outs.writeByte(0x61);    //"admin" password
                    outs.writeByte(0x64);
                    outs.writeByte(0x6D);
                    outs.writeByte(0x69);
                    outs.writeByte(0x6E);
                    // 密码长度不够加0
                    for (int i = 0; i < 32-Constant.INSTANCE.getDEFAULT_PASSWORD().length(); i++) {
                        outs.writeByte(0);
                    }
                    outs.flush();
                    // size() counts every byte written through outs, so this prints 80 when both
                    // fields are padded to 32.
                    System.out.println("outs.size()=" + outs.size());
                    // This loop has no elapsed-time check, so it ends only when bytes arrive or an
                    // exception escapes; it polls available() without pausing.
                    while (socket.isConnected()) {
                        int available = ins.available();
                        if (available > 0) {
                            rsp = MySocketRsp.Companion.parseFromBytes(readResponse(ins, available));
                            break;
                        }
                    }
                    LogUtil.INSTANCE.e("MySocketUtil", "socket已连接2：" + socket.isConnected());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // If getmSocket or getInputStream failed, ins is null here; the
                        // NullPointerException is caught below and the remaining closes are
                        // skipped. Closing ends this connection, so a later request depends on
                        // getmSocket supplying a usable socket.
                        ins.close();
                        outs.close();
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    System.out.println(rsp);
                    // The message is posted on every path, with obj null after any exception; what
                    // keeps Message's default of 0.
                    Message msg = new Message();
                    msg.obj = rsp;
                    handler.sendMessage(msg);
                }
            }
        }).start();


    }

    public static void getAps(final App app, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The clock starts before the frame is built, so TIMEOUT covers building and
                // sending as well as waiting.
                long startTime = System.currentTimeMillis();
                InputStream ins = null;
                DataOutputStream outs = null;
                MySocketRsp rsp = null;
                // 复用App中已连接的socket
                Socket socket = null;
                try {
                    List<Byte> list = new ArrayList<>();
                    // A 16-byte query with no body. Protocol type 0x03 and header type 0x03 are
                    // shared with getInternetStatus, getSsidAndPassword and getSpaceInfo, which
                    // differ only in the sequence byte: 0x03 here, 0x01, 0x05 and 0x07 there.
                    list.add((byte) 0x00); //未使用
                    list.add((byte) 0x03); //协议类型
                    list.add((byte) 0x03); // 主控信息字头
                    list.add((byte) 0x03); //任务序列号
                    for (int i = 0; i < 8; i++) {
                        list.add((byte) 0x00);
                    }
                    list.add((byte) 0);
                    list.add((byte) 0);
                    list.add((byte) 0);
                    list.add((byte) 0x10); //请求总长度
                    byte[] req = listToArray(list);
                    // Logs the whole request in hex, e.g.
                    // {00,03,03,03,00,00,00,00,00,00,00,00,00,00,00,10}.
                    System.out.println("发出的请求:" + bytesToString(req, ","));

                    socket = app.getmSocket();
                    ins = socket.getInputStream();
                    outs = new DataOutputStream(socket.getOutputStream());
                    outs.write(req);
                    outs.flush();
                    // Socket.isConnected() stays true after the peer closes, so when no data
                    // arrives the timeout below is the only exit. Once bytes arrive, the whole
                    // frame that their header announces is read and parsed.
                    while (socket.isConnected()) {
                        int available = ins.available();
                        if (available > 0) {
                            // readResponse can block in readFully past TIMEOUT, because the
                            // elapsed-time check runs only between polls.
                            rsp = MySocketRsp.Companion.parseFromBytes(readResponse(ins, available));
                            break;
                        }
                        // 超时时间
                        if ((System.currentTimeMillis() - startTime) > TIMEOUT) {
                            System.out.println("Socket超时退出");
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Same cleanup as login: a null ins throws into the catch and skips the
                        // other closes.
                        ins.close();
                        outs.close();
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Message msg = new Message();
                    // what is 0 for every request here, so a Handler shared by several requests
                    // cannot tell their replies apart by what.
                    msg.what = 0;
                    msg.obj = rsp;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    public static void getInternetStatus(final App app, final Handler handler){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same flow as getAps; only the sequence byte differs.
                long startTime = System.currentTimeMillis();
                InputStream ins = null;
                DataOutputStream outs = null;
                MySocketRsp rsp = null;
                // 复用App中已连接的socket
                Socket socket = null;
                try {
                    List<Byte> list = new ArrayList<>();
                    list.add((byte) 0x00); //未使用
                    list.add((byte) 0x03); //协议类型
                    list.add((byte) 0x03); // 主控信息字头
                    // Sequence byte 0x01 picks this query among the protocol-0x03 requests.
                    list.add((byte) 0x01); //任务序列号
                    for (int i = 0; i < 8; i++) {
                        list.add((byte) 0x00);
                    }
                    list.add((byte) 0);
                    list.add((byte) 0);
                    list.add((byte) 0);
                    list.add((byte) 0x10); //请求总长度
                    byte[] req = listToArray(list);
                    System.out.println("发出的请求:" + bytesToString(req, ","));

                    socket = app.getmSocket();
                    ins = socket.getInputStream();
                    outs = new DataOutputStream(socket.getOutputStream());
                    outs.write(req);
                    outs.flush();
                    // Polls available() without sleeping until bytes come or 8000 ms pass since
                    // startTime.
                    while (socket.isConnected()) {
                        int available = ins.available();
                        if (available > 0) {
                            rsp = MySocketRsp.Companion.parseFromBytes(readResponse(ins, available));
                            break;
                        }
                        // 超时时间
                        if ((System.currentTimeMillis() - startTime) > TIMEOUT) {
                            System.out.println("Socket超时退出");
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        ins.close();
                        outs.close();
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // rsp is null after a timeout or an exception, so the receiving handler must
                    // check obj before use.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = rsp;
                    handler.sendMessage(msg);
                }
                }
        }).start();
    }

    public static void getSsidAndPassword(final App app, final Handler handler){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same flow as getAps, with sequence byte 0x05.
                long startTime = System.currentTimeMillis();
                InputStream ins = null;
                DataOutputStream outs = null;
                MySocketRsp rsp = null;
                // 复用App中已连接的socket
                Socket socket = null;
                try {
                    List<Byte> list = new ArrayList<>();
                    list.add((byte) 0x00); //未使用
                    list.add((byte) 0x03); //协议类型
                    list.add((byte) 0x03); // 主控信息字头
                    list.add((byte) 0x05); //任务序列号
                    for (int i = 0; i < 8; i++) {
                        list.add((byte) 0x00);
                    }
                    list.add((byte) 0);
                    list.add((byte) 0);
                    list.add((byte) 0);
                    list.add((byte) 0x10); //请求总长度
                    byte[] req = listToArray(list);
                    System.out.println("发出的请求:" + bytesToString(req, ","));

                    socket = app.getmSocket();
                    ins = socket.getInputStream();
                    outs = new DataOutputStream(socket.getOutputStream());
                    outs.write(req);
                    outs.flush();
                    while (socket.isConnected()) {
                        int available = ins.available();
                        if (available > 0) {
                            // The reply frame is completed to the length its header announces
                            // before MySocketRsp parses it.
                            rsp = MySocketRsp.Companion.parseFromBytes(readResponse(ins, available));
                            break;
                        }
                        // 超时时间
                        if ((System.currentTimeMillis() - startTime) > TIMEOUT) {
                            System.out.println("Socket超时退出");
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        ins.close();
                        outs.close();
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Posted even after a timeout, with obj null.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = rsp;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    public static void setWifiInfo(final App app, final Handler handler, final String ssid, final String password){
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Same wait, cleanup and posting as the queries; only the frame differs.
                long startTime = System.currentTimeMillis();
                InputStream ins = null;
                DataOutputStream outs = null;
                MySocketRsp rsp = null;
                // 复用App中已连接的socket
                Socket socket = null;
                try {
                    List<Byte> list = new ArrayList<>();
                    // Write request with protocol type 0x02, header type 0x02 and sequence byte
                    // 0x01. Here the length byte is not appended with the header; it is inserted
                    // once the body is known.
                    list.add((byte) 0x00); //未使用
                    list.add((byte) 0x02); //协议类型
                    list.add((byte) 0x02); // 主控信息字头
                    list.add((byte) 0x01); //任务序列号
                    for (int i = 0; i < 8; i++) {
                        list.add((byte) 0x00);
                    }
                    list.add((byte) 0);
                    list.add((byte) 0);
                    list.add((byte) 0);
                    // getBytes() uses the platform default charset (UTF-8 on Android), so the
                    // prefix counts bytes, not characters: a two-character Chinese SSID is six
                    // bytes. The & 0xFF keeps only the low byte, so lengths above 255 wrap.
                    byte[] ssidBytes = ssid.getBytes();
                    list.add((byte) (ssidBytes.length & 0xFF));
                    for (int i = 0; i < ssidBytes.length; i++) {
                        list.add(ssidBytes[i]);
                    }
                    // A null ssid or password throws before any network call; the catch then
                    // leaves rsp null.
                    byte[] passwordBytes = password.getBytes();
                    list.add((byte) (passwordBytes.length & 0xFF));
                    for (int i = 0; i < passwordBytes.length; i++) {
                        list.add(passwordBytes[i]);
                    }
                    // 请求总长度
                    list.add(15, (byte) ((list.size()+1) & 0xFF));
                    // The length byte inserted at index 15 finishes the header, and size()+1
                    // counts that byte itself. Example: a 3-byte SSID and an 8-byte password give
                    // 15+1+3+1+8 = 28 entries, so 29 is inserted and the frame is 29 bytes.
                    byte[] req = listToArray(list);
                    // 请求中含有密码，只打印长度
                    System.out.println("发出的请求长度:" + req.length);

                    // Because the frame is built first, a failure while encoding reaches finally
                    // with ins and socket still null.
                    socket = app.getmSocket();
                    ins = socket.getInputStream();
                    outs = new DataOutputStream(socket.getOutputStream());
                    outs.write(req);
                    outs.flush();
                    while (socket.isConnected()) {
                        int available = ins.available();
                        if (available > 0) {
                            // readResponse waits in readFully for the rest of the announced frame
                            // before parsing.
                            rsp = MySocketRsp.Companion.parseFromBytes(readResponse(ins, available));
                            break;
                        }
                        // 超时时间
                        if ((System.currentTimeMillis() - startTime) > TIMEOUT) {
                            System.out.println("Socket超时退出");
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        ins.close();
                        outs.close();
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The caller sees the same shape of message as for the queries: what 0 and obj
                    // the reply or null.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = rsp;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    public static void setAPInfo(final App app, final Handler handler, final AP ap, final String password){

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Same wait, cleanup and posting as setWifiInfo; only the frame layout differs.
                long startTime = System.currentTimeMillis();
                InputStream ins = null;
                DataOutputStream outs = null;
                MySocketRsp rsp = null;
                // 复用App中已连接的socket
                Socket socket = null;
                try {
                    // A null field, or a securityMode, encryption or channel that is not a decimal
                    // integer (Integer.parseInt throws NumberFormatException), ends the try before
                    // the socket is fetched, so the handler gets obj null.
                    String ssid = ap.getSsid();
                    String bssid = ap.getMac();
                    String securityMode = ap.getSecurityMode();
                    String encryption = ap.getEncry();
                    String channel = ap.getChannel();
                    List<Byte> list = new ArrayList<>();
                    // Same header as setWifiInfo except sequence byte 0x02.
                    list.add((byte) 0x00); //未使用
                    list.add((byte) 0x02); //协议类型
                    list.add((byte) 0x02); // 主控信息字头
                    list.add((byte) 0x02); //任务序列号
                    for (int i = 0; i < 8; i++) {
                        list.add((byte) 0x00);
                    }
                    list.add((byte) 0);
                    list.add((byte) 0);
                    list.add((byte) 0);
                    byte[] ssidBytes = ssid.getBytes();
                    list.add((byte) (ssidBytes.length & 0xFF));
                    for (int i = 0; i < ssidBytes.length; i++) {
                        list.add(ssidBytes[i]);
                    }
                    // The MAC string's bytes follow the SSID with no length byte, so the frame
                    // layout depends on that string's exact byte count.
                    byte[] bssidBytes = bssid.getBytes();
                    for (int i = 0; i < bssidBytes.length; i++) {
                        list.add(bssidBytes[i]);
                    }
                    // 加密方式
                    list.add((byte) ((Integer.parseInt(securityMode)) & 0xFF));
                    // 加密算法
                    list.add((byte) ((Integer.parseInt(encryption)) & 0xFF));
                    // 密码长度
                    byte[] passwordBytes = password.getBytes();
                    // The password prefix, like the SSID one, holds only the low byte of the byte
                    // count.
                    list.add((byte) (passwordBytes.length & 0xFF));
                    for (int i = 0; i < passwordBytes.length; i++) {
                        list.add(passwordBytes[i]);
                    }
                    // 信号频道
                    list.add((byte) (Integer.parseInt(channel) & 0xFF));
                    // 列表总长度
                    list.add(15, (byte) ((list.size()+1) & 0xFF));
                    // Example: a 4-byte SSID, 12-byte MAC string and 8-byte password give
                    // 15+1+4+12+1+1+1+8+1 = 44 entries, so 45 is inserted at index 15. Each parsed
                    // number keeps only its low byte, e.g. channel "6" becomes 0x06.
                    byte[] req = listToArray(list);
                    // 请求中含有密码，只打印长度
                    System.out.println("发出的请求长度:" + req.length);

                    socket = app.getmSocket();
                    ins = socket.getInputStream();
                    outs = new DataOutputStream(socket.getOutputStream());
                    outs.write(req);
                    outs.flush();
                    LogUtil.INSTANCE.d("MySocketUtil", "发出的请求长度:" + req.length);
                    while (socket.isConnected()) {
                        int available = ins.available();
                        if (available > 0) {
                            // The 8000 ms check does not bound this read once the first bytes have
                            // arrived.
                            rsp = MySocketRsp.Companion.parseFromBytes(readResponse(ins, available));
                            break;
                        }
                        // 超时时间
                        if ((System.currentTimeMillis() - startTime) > TIMEOUT) {
                            System.out.println("Socket超时退出");
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        ins.close();
                        outs.close();
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Posted on every path; obj is null if the frame could not be built, sent or
                    // answered in time.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = rsp;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    public static void getSpaceInfo(final App app, final Handler handler){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same flow as getAps, with sequence byte 0x07.
                long startTime = System.currentTimeMillis();
                InputStream ins = null;
                DataOutputStream outs = null;
                MySocketRsp rsp = null;
                // 复用App中已连接的socket
                Socket socket = null;
                try {
                    List<Byte> list = new ArrayList<>();
                    list.add((byte) 0x00); //未使用
                    list.add((byte) 0x03); //协议类型
                    list.add((byte) 0x03); // 主控信息字头
                    list.add((byte) 0x07); //任务序列号
                    for (int i = 0; i < 8; i++) {
                        list.add((byte) 0x00);
                    }
                    list.add((byte) 0);
                    list.add((byte) 0);
                    list.add((byte) 0);
                    // 0x10 = 16, the header alone, since this query carries no body.
                    list.add((byte) 0x10); //请求总长度
                    byte[] req = listToArray(list);
                    System.out.println("发出的请求:" + bytesToString(req, ","));

                    socket = app.getmSocket();
                    ins = socket.getInputStream();
                    outs = new DataOutputStream(socket.getOutputStream());
                    outs.write(req);
                    outs.flush();
                    while (socket.isConnected()) {
                        int available = ins.available();
                        if (available > 0) {
                            rsp = MySocketRsp.Companion.parseFromBytes(readResponse(ins, available));
                            // Leaves the loop at once with the parsed reply; a parse failure goes
                            // to the catch and leaves rsp null.
                            break;
                        }
                        // 超时时间
                        if ((System.currentTimeMillis() - startTime) > TIMEOUT) {
                            System.out.println("Socket超时退出");
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        ins.close();
                        outs.close();
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // what stays 0 as in every request here, so replies are told apart only by the
                    // handler they reach.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = rsp;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }
}
