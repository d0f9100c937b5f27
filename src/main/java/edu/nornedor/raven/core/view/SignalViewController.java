package edu.nornedor.raven.core.view;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.chart.SignalPossessor;
import edu.nornedor.raven.core.data.SignalSourceProperty;

import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import lombok.Getter;

/**
 * Abstract signal view controller based on
 * {@link edu.nornedor.raven.core.chart.SignalPossessor}.
 * 
 * This class provides a single method to <code>initialize</code>
 * accelerators for the signal view.
 * 
 * <ol>
 * 	<li><code>F1</code> - zoom in on horizontal axis.</li>
 * 	<li><code>F2</code> - zoom out on horizontal axis.</li>
 * 	<li><code>F3</code> - zoom in on vertical axis.</li>
 * 	<li><code>F4</code> - zoom out on vertical axis.</li>
 * 	<li><code>F5</code> - expand visible range of horizontal axis.</li>
 * 	<li><code>F6</code> - expand visible range of vertical axis.</li>
 * </ol>
 *
 */
public abstract class SignalViewController<T extends SignalChartWindow>
extends SignalPossessor implements Initializable, SignalChartInterface {
	
	/**
	 * Loaded once when the class initializes, so the application's language manager must be ready
	 * before any subclass is first used. A later language change does not reload it.
	 */
	protected static final ResourceBundle coreBundle
		= Application.getLanguageManager().getResourceBundle("raven-core");

	@FXML
	protected SplitPane splitPane;
	@FXML
	protected BorderPane chartPane;
	@FXML
	protected GridPane gridPaneH;
	@FXML
	protected GridPane gridPaneV;
	@Getter
	protected T chartWindow;
	protected Stage stage;

	@FXML
	protected Button btnHPlus;
	@FXML
	protected Button btnHMinus;
	@FXML
	protected Button btnHZoomAll;
	@FXML
	protected Button btnVPlus;
	@FXML
	protected Button btnVMinus;
	@FXML
	protected Button btnVZoomAll;

	/**
	 * Default amount to multiply range by for zoom in.
	 */
	public final static double DEFAULT_ZOOM_IN = 1.3;

	/**
	 * Default amount to multiply range by for zoom out.
	 */
	public final static double DEFAULT_ZOOM_OUT = 0.7;

	/**
	 * Registers the zoom accelerators on the stage's scene and
	 * sets the tooltips of the zoom buttons.
	 * 
	 * @param stage stage whose scene receives the accelerators
	 */
	protected void initializeAccelerators(final Stage stage) {
		// The stage must already have a scene and the zoom buttons must be injected, otherwise the
		// calls below throw NullPointerException.
		Scene scene = stage.getScene();

		KeyCode code;
		KeyCodeCombination kcc;
		KeyCombination kc1, kc2;
		Tooltip sf;

		// HORIZONTAL ZOOM IN: F1 or SHORTCUT_DOWN + '+'
		code = KeyCode.F1;
		kcc = new KeyCodeCombination(code);
		// Putting a combination that is already mapped replaces the earlier action, so a subclass
		// registering the same keys afterwards wins.
		scene.getAccelerators().put(kcc, this::onZoomInH);
		// ADD is the numeric keypad plus. SHORTCUT resolves to Ctrl or Meta depending on the
		// platform.
		kc1 = new KeyCodeCombination(KeyCode.ADD, KeyCombination.SHORTCUT_DOWN);
		scene.getAccelerators().put(kc1, this::onZoomInH);
		// Shift with EQUALS covers the main-keyboard plus on layouts where '+' is a shifted '='.
		kc2 = new KeyCodeCombination(KeyCode.EQUALS, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN);
		scene.getAccelerators().put(kc2, this::onZoomInH);
		sf = new Tooltip(coreBundle.getString("tp.zoom.in.horizontal")
				+ ": " + kc1.getDisplayText() + "  " + kc2.getDisplayText());
		btnHPlus.setTooltip(sf);

		// HORIZONTAL ZOOM OUT: F2 or SHORTCUT_DOWN + '-'
		kcc = new KeyCodeCombination(KeyCode.F2);
		scene.getAccelerators().put(kcc, this::onZoomOutH);
		kc1 = new KeyCodeCombination(KeyCode.SUBTRACT, KeyCombination.SHORTCUT_DOWN);
		scene.getAccelerators().put(kc1, this::onZoomOutH);
		kc2 = new KeyCodeCombination(KeyCode.MINUS, KeyCombination.SHORTCUT_DOWN);
		scene.getAccelerators().put(kc2, this::onZoomOutH);
		sf = new Tooltip(coreBundle.getString("tp.zoom.out.horizontal")
				+ ": " + kc1.getDisplayText() + "  " + kc2.getDisplayText());
		btnHMinus.setTooltip(sf);

		// VERTICAL ZOOM IN: F3 or SHORTCUT_DOWN + ALT_DOWN + '+'
		code = KeyCode.F3;
		kcc = new KeyCodeCombination(code);
		scene.getAccelerators().put(kcc, this::onZoomInV);
		// ALT is what keeps the vertical bindings apart from the horizontal ones. Without it both
		// would use the same combination and the later put would replace the earlier.
		kc1 = new KeyCodeCombination(KeyCode.ADD, KeyCombination.SHORTCUT_DOWN, KeyCombination.ALT_DOWN);
		scene.getAccelerators().put(kc1, this::onZoomInV);
		kc2 = new KeyCodeCombination(KeyCode.EQUALS, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN, KeyCombination.ALT_DOWN);
		scene.getAccelerators().put(kc2, this::onZoomInV);
		sf = new Tooltip(coreBundle.getString("tp.zoom.in.vertical")
				+ " " + kc1.getDisplayText() + "  " + kc2.getDisplayText());
		btnVPlus.setTooltip(sf);

		// VERTICAL ZOOM OUT: F4 or SHORTCUT_DOWN + ALT_DOWN + '-'
		code = KeyCode.F4;
		kcc = new KeyCodeCombination(code);
		scene.getAccelerators().put(kcc, this::onZoomOutV);
		kc1 = new KeyCodeCombination(KeyCode.SUBTRACT, KeyCombination.SHORTCUT_DOWN, KeyCombination.ALT_DOWN);
		scene.getAccelerators().put(kc1, this::onZoomOutV);
		kc2 = new KeyCodeCombination(KeyCode.MINUS, KeyCombination.SHORTCUT_DOWN, KeyCombination.ALT_DOWN);
		scene.getAccelerators().put(kc2, this::onZoomOutV);
		sf = new Tooltip(coreBundle.getString("tp.zoom.out.vertical")
				+ "  " + kc1.getDisplayText() + kc2.getDisplayText());
		btnVMinus.setTooltip(sf);

		// HORIZONTAL ZOOM ALL: F5 or SHORTCUT_DOWN + '0'
		code = KeyCode.F5;
		kcc = new KeyCodeCombination(code);
		scene.getAccelerators().put(kcc, this::onZoomAllH);
		kc1 = new KeyCodeCombination(KeyCode.DIGIT0, KeyCombination.SHORTCUT_DOWN);
		scene.getAccelerators().put(kc1, this::onZoomAllH);
		kc2 = new KeyCodeCombination(KeyCode.NUMPAD0, KeyCombination.SHORTCUT_DOWN);
		scene.getAccelerators().put(kc2, this::onZoomAllH);
		// Only the digit-row combination is listed, although the keypad zero is bound as well.
		sf = new Tooltip(coreBundle.getString("tp.zoom.all.horizontal")
				+ "  " + kc1.getDisplayText());
		btnHZoomAll.setTooltip(sf);
		
		// VERTICAL ZOOM ALL: F6 or SHORTCUT_DOWN + ALT_DOWN + '0'
		code = KeyCode.F6;
		kcc = new KeyCodeCombination(code);
		scene.getAccelerators().put(kcc, this::onZoomAllV);
		kc1 = new KeyCodeCombination(KeyCode.DIGIT0, KeyCombination.SHORTCUT_DOWN, KeyCombination.ALT_DOWN);
		scene.getAccelerators().put(kc1, this::onZoomAllV);
		kc2 = new KeyCodeCombination(KeyCode.NUMPAD0, KeyCombination.SHORTCUT_DOWN, KeyCombination.ALT_DOWN);
		scene.getAccelerators().put(kc2, this::onZoomAllV);
		sf = new Tooltip(coreBundle.getString("tp.zoom.all.vertical")
				+ "  " + kc1.getDisplayText());
		btnVZoomAll.setTooltip(sf);
	}

	/**
	 * Joins this view to the signal source of its application's controller.
	 */
	public void init(WorkbenchAppController parent, SignalSourceProperty source) {
		// Binding bidirectionally first copies the value of source into this property, then keeps
		// both in step. The parent argument is not used.
		signalSourceProperty().bindBidirectional(source);
	}

	public SplitPane getSplitPane() {
		return splitPane;
	}

	@Override
	public void onFitAll() {
		// Horizontal is reset before vertical.
		onZoomAllH();
		onZoomAllV();
	}

	@FXML
	protected void onZoomAllH() {
		chartWindow.zoomAllX();
	}

	@FXML
	protected void onZoomAllV() {
		chartWindow.zoomAllY();
	}

	@FXML
	protected void onZoomInH() {
		chartWindow.zoomX(DEFAULT_ZOOM_IN);
	}

	@FXML
	protected void onZoomOutH() {
		// The zoom factors are not reciprocals: 1.3 × 0.7 = 0.91, so one zoom in followed by one
		// zoom out does not return to the starting scale.
		chartWindow.zoomX(DEFAULT_ZOOM_OUT);
	}

	@FXML
	protected void onZoomInV() {
		chartWindow.zoomY(DEFAULT_ZOOM_IN);
	}

	@FXML
	protected void onZoomOutV() {
		chartWindow.zoomY(DEFAULT_ZOOM_OUT);
	}
	
}
