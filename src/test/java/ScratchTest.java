import org.junit.Test;
public class ScratchTest {
    @Test
    public void debug() throws Exception {
        TestDevice.toMainMenu(false);
        System.out.println("stage " + GameController.stageId + " state " + GameController.state);
        TestDevice.press(6);
        TestDevice.press(8);
        for (int i = 0; i < 12; i++) {
            TestDevice.frames(1);
            System.out.println("state " + GameController.state + " step " + GameController.loadStep + " gf " + GameController.gameFlags + " pend " + GameController.pendingEvent + " menu " + TileMapScreen.menuState + " px " + (GameController.player == null ? -1 : GameController.player.xPos >> 8));
        }
        javax.imageio.ImageIO.write(toAwt(TestDevice.screen), "png", new java.io.File("/tmp/t1.png"));
    }
    static java.awt.image.BufferedImage toAwt(javax.microedition.lcdui.Image img) {
        int w = img.getWidth(), h = img.getHeight(); int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, w, h, px, 0, w); return b;
    }
}
