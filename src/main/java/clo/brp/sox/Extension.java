package clo.brp.sox;

/**
 * The audio file formats that Raven Compass reads and writes with SoX.
 */
public enum Extension {
    /**
     * The values are lower case and carry no dot. They also name the project folder (see
     * RenamePanelDataModel.getProjectFolder).
     */
    AIF("aif"),
    AIFF("aiff"),
    FLAC("flac"),
    WAV("wav");

    private final String extension;

    Extension(String extension) {
        this.extension = extension;
    }

    /**
     * @return the file name extension, without the dot (e.g. "flac")
     */
    public String getExtension() {
        return extension;
    }

    /**
     * @return the file name extension with a leading dot (e.g. ".flac")
     */
    public String getDotExtension() {
        return "." + extension;
    }
}
