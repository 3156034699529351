package jpos;

import java.awt.GridLayout;
import java.util.Vector;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jpos.stockreceipt.FrStockReceipt;
import jpos.ui.DialogButton;

/**
 * The start of the till: loads the settings, builds StoreParams and shows the main menu, which
 * opens the screens. Remembers the screens it opened (getOpenFrame).
 */
public class PosMenuController
{
    public static final int SCREEN_SALES = 11;
    public static final int SCREEN_RESERVATIONS = 12;
    public static final int SCREEN_STOCK_RECEIPT = 13;
    public static final int SCREEN_TRANSFER_IN = 14;

    private static PosMenuController instance;

    private final Vector<PosFrame> frames = new Vector<PosFrame>();
    private JFrame menu;

    public static synchronized PosMenuController getInstance()
    {
        if (instance == null)
            instance = new PosMenuController();
        return instance;
    }

    public static void main(String[] args)
    {
        Settings.load(System.getProperty("pos.settings", "pos.properties"));
        StoreParams sp = new StoreParams();
        SP.sParams = sp;
        SwingUtilities.invokeLater(() -> getInstance().showMenu(sp));
    }

    /**
     * Name of a screen number (its menu text, resource Menu_n), as written in logs.
     */
    public static String getScreenName(int screen)
    {
        return SP.getRS("Menu_" + screen);
    }

    /**
     * The main menu window: one button a screen. Closing it ends the program.
     */
    public void showMenu(StoreParams sp)
    {
        menu = new JFrame(SP.getRS("Menu_Title", sp.getStore().getName(), sp.tillnum));
        JPanel p = new JPanel(new GridLayout(0, 1, 10, 10));
        p.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
        addButton(p, SCREEN_SALES, () -> new FrSales(sp));
        addButton(p, SCREEN_RESERVATIONS, () -> new FrReservations(sp));
        addButton(p, SCREEN_STOCK_RECEIPT, () -> new FrStockReceipt(sp));
        addButton(p, SCREEN_TRANSFER_IN, () -> new FrTransferIn(sp));
        menu.getContentPane().add(p);
        menu.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        menu.pack();
        menu.setLocationRelativeTo(null);
        menu.setVisible(true);
    }

    private void addButton(JPanel p, int screen, Supplier<PosFrame> open)
    {
        DialogButton b = new DialogButton(getScreenName(screen));
        b.addActionListener(e -> {
            menu.setCursor(StoreParams.waitCursor);
            try
            {
                PosFrame f = open.get();
                frames.add(f);
                f.setVisible(true);
            }
            catch (RuntimeException ex)
            {
                PosUtils.logError(ex);
                DlgMessage.showMessage(menu, String.valueOf(ex.getMessage()), StoreParams.res.getString("Error"), 0);
            }
            finally
            {
                menu.setCursor(StoreParams.normalCursor);
            }
        });
        p.add(b);
    }

    /**
     * The screen opened last that is still showing; screens not opened from the menu (e.g. in
     * tests) count too. null when none shows.
     */
    public PosFrame getOpenFrame()
    {
        frames.removeIf(f -> !f.isDisplayable());
        for (int i = frames.size() - 1; i >= 0; i--)
            if (frames.get(i).isShowing())
                return frames.get(i);
        java.awt.Frame[] all = java.awt.Frame.getFrames();
        for (int i = all.length - 1; i >= 0; i--)
            if (all[i] instanceof PosFrame && all[i].isShowing())
                return (PosFrame) all[i];
        return null;
    }
}
