/*
 * Describes one list entry: title, image, file, index, quiz, nesting level, and flags for passed,
 * hidden and quiz, exposed partly through getters and setters.
 */
package fz.autrack.com.item;

public class ListItem {
    public String image;
    public String title;
    public boolean passed = false;
    public long time;
    public int level = 0;
    public boolean hidden = false;
    public boolean bquiz;
    public String file;
    public String index;
    public String quiz;

    /**
     * time starts at -1, so getTime returns -1 until a caller sets the public field; level starts
     * at 0 and passed and hidden at false.
     */
    public ListItem() {
        time = -1;
    }

    public long getTime() {
        return time;
    }

    public String getFile() {
        return file;
    }

    public boolean isPass() {
        return passed;
    }

    public void setPass(boolean pass) {
        this.passed = pass;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isHide() {
        return hidden;
    }

    public boolean isQuiz() {
        return bquiz;
    }
}
