package app;

import javax.swing.JFrame;

/**
 * The application's frame, created when ExtendToolApplication loads and handed out by getFrame().
 */
public class LoginFrame extends JFrame {
}
