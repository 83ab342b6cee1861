/*
 * Swing panel that asks for a token PIN: it shows an icon, a prompt, a label and a password field.
 * Callers read the typed PIN with getPIN and clear it with resetForm, for example before asking
 * again. The constructor sets up the look and feel and then builds the components.
 */
package usb;

import org.apache.log4j.Logger;

import utils.GuiUtils;

public class CheckPinPanel extends javax.swing.JPanel {

    /**
     * Shared by all instances; it logs the exceptions that resetForm and getPIN catch and
     * suppress.
     */
    private static final Logger logger = Logger.getLogger(CheckPinPanel.class);
    private javax.swing.JLabel descLabel;
    private javax.swing.JLabel pinLabel;
    private javax.swing.JPasswordField pinTxt;
    private javax.swing.JLabel pluginIconLabel;

    /**
     * Creates new form CheckPinPanel
     */
    public CheckPinPanel() {
        // Runs before initComponents because Swing components take the UIManager settings in force
        // when they are created.
        GuiUtils.initLookAndFeel();
        initComponents();
    }

    /**
     * reset form
     */
    public void resetForm() {
        try {
            // Clears the field so a PIN typed earlier is not shown or returned on the next read.
            pinTxt.setText("");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * getPIN
     *
     * @return the entered PIN, or null on error
     */
    public String getPIN() {
        try {
            // getPassword returns the typed characters as a char array, which becomes a String
            // here; an empty field yields "" and not null.
            return new String(pinTxt.getPassword());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // Reached only when reading the field throws, so callers must handle null separately from
        // an empty PIN.
        return null;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        pluginIconLabel = new javax.swing.JLabel();
        descLabel = new javax.swing.JLabel();
        pinLabel = new javax.swing.JLabel();
        pinTxt = new javax.swing.JPasswordField();

        // White background, with minimum and preferred size both 400 by 80 pixels, which the
        // layout below fits into.
        setBackground(new java.awt.Color(255, 255, 255));
        setMinimumSize(new java.awt.Dimension(400, 80));
        setPreferredSize(new java.awt.Dimension(400, 80));

        // getResource returns null when the image is not on the classpath, and ImageIcon then
        // throws a NullPointerException, so the panel cannot be built without that file.
        pluginIconLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/viettel_signature_plugin.png"))); // NOI18N

        descLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12)); // NOI18N
        descLabel.setText("Bây giờ cần kiểm tra mã PIN của bạn:");

        pinLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12)); // NOI18N
        pinLabel.setText("Mã PIN:");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the icon is fixed at 93 pixels wide. Next to it is a column with the
        // prompt above a row holding the label and a password field fixed at 217 pixels; the
        // trailing gap takes up any extra width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pluginIconLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(descLabel)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(pinLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(pinTxt, javax.swing.GroupLayout.PREFERRED_SIZE, 217, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically, the text column has a 10-pixel top gap, the prompt, then an 18-pixel gap.
        // The label and field sit on a shared baseline. Beside it, the icon is fixed at 72 pixels
        // high at the top, within the 80-pixel panel.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(descLabel)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(pinLabel)
                    .addComponent(pinTxt, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addComponent(pluginIconLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 72, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
    }
}
