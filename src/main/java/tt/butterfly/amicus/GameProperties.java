package tt.butterfly.amicus;

/**
 * Plain holder of a title and description; both default to null.
 */
class GameProperties {
    String title = null;
    String description = null;
    public GameProperties(String title, String description) {
        this.title = title;
        this.description = description;
    }
}
