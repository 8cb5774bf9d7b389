package com.fr.bi.web.actions2;

import com.fr.base.ConfigManager;
import com.fr.bi.web.fs.FBIConfig;
import com.fr.fs.privilege.auth.FSAuthenticationManager;
import com.fr.general.GeneralContext;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.report.cell.painter.barcode.qrcode.QRCode;
import com.fr.web.core.ActionNoSessionCMD;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class QrCodeAction extends ActionNoSessionCMD {

    @Override
    public String getCMD() {
        return "get_two_dimension_code_action";
    }

    private static List<String> getLocalIpv4Addresses() throws SocketException {

        final Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();

        List<String> result = new ArrayList<String>();
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = (NetworkInterface) networkInterfaces.nextElement();
            final Enumeration inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                final InetAddress address = (InetAddress) inetAddresses.nextElement();
                if (address != null && address instanceof Inet4Address) {
                    if (!address.getHostAddress().equals("127.0.0.1")) {
                        result.add(address.getHostAddress());
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res) throws Exception {

        QRCode qrCode = new QRCode();

        // Uses error correction level Q, byte encoding and version 12; under the QR standard a
        // version-12 symbol is 65 modules per side.
        qrCode.setQrcodeErrorCorrect('Q');
        //纠错等级

        qrCode.setQrcodeEncodeMode('B');
        //编码方式

        qrCode.setQrcodeVersion(12);
        //版本


        String url = req.getRequestURL().toString();

        String project = GeneralContext.getCurrentAppNameOfEnv();
        //项目名
        String servlet = ConfigManager.getInstance().getServletMapping();
        //servletPath

        int port = req.getLocalPort();


        String[] matched = url.split(":" + port);
        String host = matched[0];

        List<String> ips = null;


        //如果是localhost或者127.0.0.1，抓出来所有本机连接的IP

        if (host.contains("localhost") || host.contains("127.0.0.1")) {
            // The test is a substring check on that scheme-and-host text.
            ips = getLocalIpv4Addresses();
        } else {
            ips = new ArrayList<String>();
            ips.add(host);
        }


        JSONArray array = new JSONArray();
        for (String ip : ips) {
            array.put(ip);
        }


        JSONObject jo = new JSONObject();

        jo.put("ip", array);
        jo.put("port", port);
        jo.put("project", project);
        jo.put("servlet", servlet);
        jo.put("name", FBIConfig.getInstance().getLoginTitle4FS());
        // Resolves the signed-in user from the request; the user name becomes part of the encoded
        // payload.
        jo.put("user", FSAuthenticationManager.exAuth4FineServer(req).getUserInfo().getUsername());

        byte[] contentBytes = null;

        contentBytes = (jo.toString()).getBytes("UTF-8");

        BufferedImage bufImg = null;
        // Layout: 3-pixel modules offset by 40 pixels. 65 modules span 195 pixels, so rows cover
        // 40 to 235 and columns, with their extra 2-pixel shift, 42 to 237, inside the 280-pixel
        // square.
        int pixoff = 40;//二维码偏移量
        int pixsize = 3;//二维码尺寸大小
        int psize = 280;//最终图片大小

        bufImg = new BufferedImage(psize, psize, BufferedImage.TYPE_INT_RGB);

        Graphics2D gs = bufImg.createGraphics();

        Color bgcolor = null;
        Color color = null;

        // Dark mode only changes the background to mid grey; the modules stay black in both
        // themes.
        if (FBIConfig.getInstance().isDark()) {
            bgcolor = new Color(120, 120, 120);
            color = Color.BLACK;
        } else {
            bgcolor = Color.WHITE;
            color = Color.BLACK;
        }

        gs.setBackground(bgcolor);
        gs.clearRect(0, 0, psize, psize);

        //生成二维码QRCode图片
        gs.setColor(color);

        // Only payloads of 1 to 199 UTF-8 bytes are encoded. Otherwise the image is sent as a
        // plain background and a message goes to standard error.
        if (contentBytes.length > 0 && contentBytes.length < 200) {
            boolean[][] calQrcode = qrCode.calQrcode(contentBytes);
            for (int i = 0; i < calQrcode.length; i++) {
                // Both loops use the outer length, relying on the matrix being square; j indexes
                // columns and i indexes rows.
                for (int j = 0; j < calQrcode.length; j++) {
                    if (calQrcode[j][i]) {
                        gs.fillRect(j * pixsize + pixoff + 2, i * pixsize + pixoff, pixsize, pixsize);
                    }
                }
            }
        } else {
            System.err.println("QRCode content bytes length = " + contentBytes.length + " not in [ 0,120 ]. ");
        }
        gs.dispose();
        bufImg.flush();

        // The image is written straight to the response stream; no content type is set here.
        ImageIO.write(bufImg, "jpg", res.getOutputStream());


    }
}
