/*
 * Holds the player settings of the new-game screen: three names, three player types and the
 * starting dealer. It stores them as a gzip-compressed serialized file named Players.dat in
 * app-private storage. load builds a config with defaults and then lays saved values over them
 * through readFrom; save writes them back through writeTo. Both use one layout: three shorts, the
 * first being a format version, then a map from setting key to value. Failures are reported with a
 * toast and are not thrown to the caller.
 */
package app.restore2;

import android.content.Context;
import android.content.res.Resources;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.hand.PlayerType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.config.setting.Setting;
import app.game.config.DeckConstants;
import app.game.toast.StyledToast;

public final class PlayerConfig {
	/**
	 * Choices for the two opponents; their default index 1 picks AVERAGE.
	 */
	public static final PlayerType[] ALL_TYPES = {
		PlayerType.NOVICE, PlayerType.AVERAGE, PlayerType.SMART, PlayerType.REMOTE };
	public static final PlayerType[] STRONG_TYPES = { PlayerType.SMART, PlayerType.REMOTE };
	/**
	 * The human seat has a single choice, so its range is 0 to 0.
	 */
	public static final PlayerType[] HUMAN_ONLY = { PlayerType.HUMAN };

	public final ColoredOption[] nameFields;
	public final PlayerTypeOption[] typeFields;
	public final Setting[] allFields;
	public final ResourceOption dealerField;
	public final PlayerTypeOption leftType;
	public final PlayerTypeOption rightType;

	public PlayerConfig(Resources resources) {
		// The dealer is a seat index from 0 to seatCount - 1 and starts at the last seat.
		final ResourceOption dealerField = new ResourceOption(	"SD",
																				R.string.ngStrtDlr,
																				R.id.ngStrtDlr,
																				DeckConstants.seatCount - 1,
																				0,
																				DeckConstants.seatCount - 1,
																				1);
		// The dealer option shows seat names from nameFields, so it must point back at this config
		// before it is formatted.
		dealerField.table = this;
		this.dealerField = dealerField;

		final ColoredOption humanName = new ColoredOption("NH", R.string.ngLblHmName, R.id.ngHmName, 0);
		final ColoredOption leftName = new ColoredOption("NL", R.string.ngLblName, R.id.ngLftName, R.string.ngDfltLftName);
		final ColoredOption rightName = new ColoredOption("NR", R.string.ngLblName, R.id.ngRgtName, R.string.ngDfltRgtName);
		final PlayerTypeOption humanType = new PlayerTypeOption("TH", -1, -1, 0, HUMAN_ONLY);
		final PlayerTypeOption leftType = new PlayerTypeOption("TL", R.string.ngLblType, R.id.ngLftType, 1, ALL_TYPES);
		final PlayerTypeOption rightType = new PlayerTypeOption("TR", R.string.ngLblType, R.id.ngRgtType, 1, ALL_TYPES);
		this.leftType = leftType;
		this.rightType = rightType;
		this.nameFields = new ColoredOption[] { humanName, leftName, rightName };
		this.typeFields = new PlayerTypeOption[] { humanType, leftType, rightType };
		// This order is used for reading and writing, and values are matched by key.
		this.allFields = new Setting[] { humanType, humanName, leftType, leftName, rightType, rightName, dealerField };

		// A defaultNameId of 0 gives an empty default name; otherwise it is the string resource id.
		for (int i=0; i<3; i++) {
			ColoredOption field = nameFields[i];
			String fallback =
				field.defaultNameId == 0 ? "" : resources.getString(field.defaultNameId);
			field.defaultValue = fallback;
			field.trySetValue(fallback);
			}
		}

    public static PlayerConfig load(Context context) {
		PlayerConfig config = new PlayerConfig(context.getResources());
		ObjectInputStream stream = null;
		FileInputStream file = null;
        try {
			// If the file does not exist yet, the empty handler keeps the constructor defaults
			// without a message. Other failures show a toast, and any values read before the
			// failure stay applied.
			stream = new ObjectInputStream(new GZIPInputStream(file = context.openFileInput("Players.dat")));
			config.readFrom(context, stream);
			}
		catch (FileNotFoundException ex) {
			}
        catch (Exception ex) {
			StyledToast.showException(context, ex, R.string.msgRstrFail, R.string.srPlayer);
			ex.printStackTrace();
			}
		
		// The stream is closed on every path that opened it, and the file also when the stream
		// could not be built.
		if (stream != null) try { stream.close(); } catch (Exception ignore) {}
		if (file != null) try { file.close(); } catch (Exception ignore) {}
		return config;
    	} // load

	public final void readFrom(Context context, ObjectInputStream s) throws IOException, ClassNotFoundException {
		int version = s.readShort();
		// A newer version is reported, but reading goes on with the same layout.
		if (version > 2) StyledToast.showError(context, R.string.msgRstrVers, R.string.srPlayer, version, 2);
		// Two reserved shorts, written as 0 by writeTo, are skipped.
		s.readShort();
		s.readShort();
		Map values = (Map) s.readObject();
		for (Setting field : allFields) {
			// A key that is absent from the map leaves that field's current value unchanged.
			Serializable value = (Serializable) values.get(field.key);
			if (value != null) {
				field.trySetValue(value);
				}
			}
		} // readFrom
	
	public final void writeTo(ObjectOutputStream s) throws IOException {
		s.writeShort(2);
		s.writeShort(0);
		s.writeShort(0);

		Map values = new HashMap();
		for (Setting field : allFields) values.put(field.key, field.value);
		s.writeObject(values);
		} // writeTo
	
	public final boolean save(Context context) {
		ObjectOutputStream stream = null;
		// Starts true and becomes false at the first write or close failure, so at most one toast
		// is shown.
		boolean result = true;
        try {
			stream = new ObjectOutputStream(new GZIPOutputStream(context.openFileOutput("Players.dat", Context.MODE_PRIVATE)));
			writeTo(stream);
			}
        catch (IOException ex) {
			StyledToast.showException(context, ex, R.string.msgSaveFail, R.string.srPlayer);
			ex.printStackTrace();
			result = false;
			}
		
		if (stream != null) {
			// Closing writes out any remaining buffered data, so a failure here means the file may
			// be incomplete.
			try { stream.close(); } catch (Exception ex) {
					if (result) {
						StyledToast.showException(context, ex, R.string.msgSaveFail, R.string.srPlayer);
						ex.printStackTrace();
						result = false;
						}
					}
			}
		return result;
		} // save

	} // PlayerConfig
