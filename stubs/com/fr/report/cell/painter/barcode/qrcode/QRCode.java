// Stand-in for the host platform's renderer: a QR-code sized module matrix (finder squares, then the given bytes' bits row by row; no error-correction encoding, so not scannable).
package com.fr.report.cell.painter.barcode.qrcode;

public class QRCode {
    private char qrcodeErrorCorrect = 'M';
    private char qrcodeEncodeMode = 'B';
    private int qrcodeVersion = 1;

    public void setQrcodeErrorCorrect(char qrcodeErrorCorrect) {
        this.qrcodeErrorCorrect = qrcodeErrorCorrect;
    }

    public void setQrcodeEncodeMode(char qrcodeEncodeMode) {
        this.qrcodeEncodeMode = qrcodeEncodeMode;
    }

    public void setQrcodeVersion(int qrcodeVersion) {
        this.qrcodeVersion = qrcodeVersion;
    }

    /**
     * A square of 17 + 4 * version modules: a finder square in three corners, the bits of the bytes
     * (high bit first) in the other modules, row by row, until they run out.
     */
    public boolean[][] calQrcode(byte[] bytes) {
        int size = 17 + 4 * qrcodeVersion;
        boolean[][] matrix = new boolean[size][size];
        boolean[][] reserved = new boolean[size][size];
        finder(matrix, reserved, 0, 0);
        finder(matrix, reserved, size - 7, 0);
        finder(matrix, reserved, 0, size - 7);
        int bit = 0;
        for (int y = 0; y < size && bit < bytes.length * 8; y++) {
            for (int x = 0; x < size && bit < bytes.length * 8; x++) {
                if (!reserved[x][y]) {
                    matrix[x][y] = ((bytes[bit / 8] >> (7 - bit % 8)) & 1) == 1;
                    bit++;
                }
            }
        }
        return matrix;
    }

    /**
     * A 7x7 square at (x0, y0) with a one-module light border inside the matrix.
     */
    private static void finder(boolean[][] matrix, boolean[][] reserved, int x0, int y0) {
        for (int x = x0 - 1; x <= x0 + 7; x++) {
            for (int y = y0 - 1; y <= y0 + 7; y++) {
                if (x < 0 || y < 0 || x >= matrix.length || y >= matrix.length) {
                    continue;
                }
                int dx = Math.max(Math.abs(2 * (x - x0) - 6), Math.abs(2 * (y - y0) - 6)) / 2;
                matrix[x][y] = dx != 2 && dx != 4;
                reserved[x][y] = true;
            }
        }
    }
}
