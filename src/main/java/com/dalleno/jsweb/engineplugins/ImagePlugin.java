/*
 * Image helpers for scripts: reading an image's dimensions, scaling it to a JPEG written to a file
 * or to the HTTP response, and drawing a four-digit check code image whose text is stored in the
 * session. Methods that need the servlet request or response fetch them from the script bindings
 * through EnginePluginUtils.getJswebVariable. They return false or null when those objects are
 * absent. Failures are printed rather than thrown.
 */
package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.utils.EnginePluginUtils;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * 图像处理类
 */
public class ImagePlugin {

    /**
     * 验证码字体
     */
    private Font font = new Font("Times New Roman", Font.PLAIN, 17);

    /**
     * 读取图片大小
     *
     * @param imagePath 图片路径
     */
    public Map<String, Object> imageSize(String imagePath) {
        // On success the map holds only w and h; on failure it holds only error=true. ImageIO.read
        // returns null for an unrecognised format, so getWidth throws and the catch handles it.
        Map<String, Object> response = new HashMap<String, Object>();
        try {
            BufferedImage sourceImg = ImageIO.read(new File(imagePath));
            response.put("w", sourceImg.getWidth());
            response.put("h", sourceImg.getHeight());
            return response;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        response.put("error", true);
        return response;
    }


    /**
     * 缩放图片
     *
     * @param img
     * @param width
     * @param height
     */
    private BufferedImage scaleImage(BufferedImage img, int width, int height) {
        //get BufferedImage Graphics and drawImage
        BufferedImage scaled = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_RGB);
        // The source is stretched to exactly width by height, so aspect ratio is not kept, and
        // TYPE_INT_RGB drops any alpha channel.
        scaled.getGraphics().drawImage(img, 0, 0, width, height, null);
        return scaled;
    }

    /**
     * 读取并缩放图片并输出到response
     *
     * @param bindings
     * @param filepath 图片路径
     * @param width    缩放的宽度
     * @param height   缩放的高度
     */
    public boolean resizeImage2Response(Map<String, Object> bindings, String filepath, int width, int height) {
        // Without a response in the bindings this returns false before the file is read.
        HttpServletResponse response = (HttpServletResponse) EnginePluginUtils.getJswebVariable(bindings, "response");
        if (response == null) return false;

        try {
            BufferedImage sourceImg = ImageIO.read(new File(filepath));
            sourceImg = scaleImage(sourceImg, width, height);
            // The JPEG bytes go straight to the response stream; no content type is set here.
            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(response.getOutputStream());
            encoder.encode(sourceImg);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 读取并缩放图片并输出到新文件
     *
     * @param filepath 源图片路径
     * @param toPath   新图片路径
     * @param width    缩放的宽度
     * @param height   缩放的高度
     */
    public boolean resizeImage2File(String filepath, String toPath, int width, int height) {
        FileOutputStream fos = null;
        try {
            BufferedImage sourceImg = ImageIO.read(new File(filepath));
            sourceImg = scaleImage(sourceImg, width, height);
            fos = new FileOutputStream(toPath);
            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(fos);
            encoder.encode(sourceImg);
            fos.flush();
            fos.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even after the explicit close above; closeQuietly ignores null and a repeated
            // close.
            IOUtils.closeQuietly(fos);
        }
        return false;
    }

    /**
     * 创建数字验证码，并输出到Response流
     *
     * @param bindings
     * @param sessionKey 验证码在session中的key
     * @return 验证码
     */
    public String generateNumberCheckCodeImg(Map<String, Object> bindings, String sessionKey) {
        // Both objects are needed, one for the session and one for the image, so either missing
        // gives null.
        HttpServletRequest request = (HttpServletRequest) EnginePluginUtils.getJswebVariable(bindings, "request");
        HttpServletResponse response = (HttpServletResponse) EnginePluginUtils.getJswebVariable(bindings, "response");
        if (request == null || response == null) return null;

        // 设置页面不缓存
        response.setHeader("Pragma", "No-cache");
        // These headers and the zero Expires date ask clients not to cache, so each request gets a
        // fresh code image.
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setContentType("image/jpeg");

        // 在内存中创建图象
        int width = 70, height = 18;
        // A 70 by 18 pixel canvas holds the four digits drawn below.
        BufferedImage image = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_RGB);

        // 获取图形上下文
        Graphics g = image.getGraphics();
        // SecureRandom drives the noise lines, digits and digit colours; the background and line
        // colours come from randomColor's own Random.
        Random random = new SecureRandom();

        // Background fills inside the 1-pixel border drawn next.
        g.setColor(randomColor(200, 250));
        g.fillRect(1, 1, width - 1, height - 1);

        g.setColor(new Color(0x66, 0x66, 0x66));// 设置边框色
        g.drawRect(0, 0, width - 1, height - 1);

        g.setFont(font);

        g.setColor(randomColor(160, 200));// 设置线条的颜色

        // 155 short noise strokes going down-right by 1 to 6 pixels across and 1 to 12 down, then
        // 70 going up-left.
        for (int i = 0; i < 155; i++) {
            int x = random.nextInt(width - 1);
            int y = random.nextInt(height - 1);
            int xl = random.nextInt(6) + 1;
            int yl = random.nextInt(12) + 1;
            g.drawLine(x, y, x + xl, y + yl);
        }
        for (int i = 0; i < 70; i++) {
            int x = random.nextInt(width - 1);
            int y = random.nextInt(height - 1);
            int xl = random.nextInt(12) + 1;
            int yl = random.nextInt(6) + 1;
            g.drawLine(x, y, x - xl, y - yl);
        }
        // 取随机产生的验证码(4位数字)
        String checkCode = "";// 保存验证码的字串
        for (int i = 0; i < 4; i++) {
            // 48 plus 0 to 9 gives the characters '0' to '9'.
            char ch = (char) (random.nextInt(10) + 48);
            checkCode += String.valueOf(ch);
            // 将认证码显示到图象中
            g.setColor(new Color(20 + random.nextInt(110), 20 + random
                    .nextInt(110), 20 + random.nextInt(110)));
            // Digits sit at x = 10, 25, 40 and 55 on baseline 16, each in a dark colour with every
            // channel in 20 to 129.
            g.drawString(String.valueOf(ch), 15 * i + 10, 16);
        }
        // 将认证码存入SESSION
        request.getSession(true).setAttribute(sessionKey, checkCode);
        // 图象生效
        g.dispose();
        // The image is written only after the code is in the session; a write failure is printed
        // and the code is still returned.
        ServletOutputStream responseOutputStream = null;
        try {
            responseOutputStream = response.getOutputStream();
            // 输出图象到页面
            ImageIO.write(image, "JPEG", responseOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return checkCode;
    }

    /**
     * 取随机颜色
     *
     * @param fc
     * @param bc
     */
    private Color randomColor(int fc, int bc) {
        // Each channel lands in [fc, bc) after both are capped at 255, e.g. (200, 250) gives 200
        // to 249; bc must be greater than fc for nextInt to accept the bound.
        Random random = new Random();
        if (fc > 255)
            fc = 255;
        if (bc > 255)
            bc = 255;
        int r = fc + random.nextInt(bc - fc);
        int g = fc + random.nextInt(bc - fc);
        int b = fc + random.nextInt(bc - fc);
        return new Color(r, g, b);
    }
    
}
