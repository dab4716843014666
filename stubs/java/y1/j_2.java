// Stand-in for an outside library's y1.j_2 (name kept as the app uses it): keeps the value it is given. Not the real library.
package y1;

public class j_2 {
    private static a value;

    public static void a(a given) { value = given; }
}
