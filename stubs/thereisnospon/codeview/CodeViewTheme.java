// Stand-in for the CodeView library (thereisnospon.codeview), which no package registry here serves:
// the colour themes the app names.
package thereisnospon.codeview;

public enum CodeViewTheme {
    /**
     * The CodeView library's enum holds many more themes.
     */
    ANDROIDSTUDIO(0xFF2B2B2B, 0xFFA9B7C6);

    final int background;
    final int text;

    CodeViewTheme(int background, int text) {
        this.background = background;
        this.text = text;
    }
}
