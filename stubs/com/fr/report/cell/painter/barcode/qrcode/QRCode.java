// Stand-in for the host platform's QR-code encoder: hands on to ZXing's QR encoder.
package com.fr.report.cell.painter.barcode.qrcode;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.HashMap;
import java.util.Map;

public class QRCode {
    private char qrcodeErrorCorrect = 'M';
    private int qrcodeVersion = 1;

    public void setQrcodeErrorCorrect(char qrcodeErrorCorrect) {
        this.qrcodeErrorCorrect = qrcodeErrorCorrect;
    }

    /**
     * Only byte mode ('B') is used.
     */
    public void setQrcodeEncodeMode(char qrcodeEncodeMode) {
    }

    public void setQrcodeVersion(int qrcodeVersion) {
        this.qrcodeVersion = qrcodeVersion;
    }

    /**
     * The QR symbol of the bytes as matrix[x][y], true for a dark module.
     */
    public boolean[][] calQrcode(byte[] bytes) {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.QR_VERSION, Integer.valueOf(qrcodeVersion));
        hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
        try {
            ByteMatrix m = Encoder.encode(new String(bytes, "ISO-8859-1"),
                    ErrorCorrectionLevel.valueOf(String.valueOf(qrcodeErrorCorrect)), hints).getMatrix();
            boolean[][] matrix = new boolean[m.getWidth()][m.getHeight()];
            for (int x = 0; x < m.getWidth(); x++) {
                for (int y = 0; y < m.getHeight(); y++) {
                    matrix[x][y] = m.get(x, y) == 1;
                }
            }
            return matrix;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
