/*
 * Holds an id-keyed map of nodes that set() builds or patches from the worker's text lines, and
 * offers them to Android's accessibility services as virtual views inside one host view.
 * createAccessibilityNodeInfo turns a Node into an AccessibilityNodeInfo. It hides nodes flagged
 * 'v' by listing their kids under the nearest shown ancestor, and it sums positions up the parent
 * chain and scales them by the view's density. hover() and performAction() track the hovered and
 * accessibility-focused ids, and performAction() forwards allowed actions to the worker as JSON
 * through Native.post. A delta received before any full tree ('1' in the header) is dropped, and a
 * resend is requested.
 */
package dev.gallanor;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The accessibility tree: builds the node list from the lines the worker sends and
 * reports changes to the screen reader. Actions arrive with a node's id and are
 * passed on to the worker.
 */
final class A11y extends AccessibilityNodeProvider {
    /**
     * One node as parsed from an "N" line; flags and actions are strings of one-character codes
     * tested with has(), and kids are ids in the worker's order.
     */
    public static final class Node {
        int id;
        String role = "", flags = "", label = "", value = "", description = "",
            actions = "";
        /**
         * x and y are relative to the parent node and are in unscaled units that onScreen
         * multiplies by view.density; low, at and high are read only when range is true.
         */
        float x, y, w, h, low, at, high;
        boolean range;
        /**
         * The worker's number for this node, sent back with actions; 0 means ask() and set_text
         * refuse every action.
         */
        int widget;
        final List<Integer> kids = new ArrayList<>();
        /**
         * Set by set() from the kids lists it receives, or carried over from the node's previous
         * version; it defaults to 0, the root id.
         */
        int parent;
    }
    private final MBView view;
    /**
     * Id 0 is the root: placeOf and shownHolder stop there and hover never reports it.
     */
    private final Map<Integer, Node> nodes = new HashMap<>();
    /**
     * Virtual ids of the accessibility-focused and hovered nodes, with -1 meaning none; set()
     * resets either one when its node disappears.
     */
    private int focused = -1, hovered = -1;
    /**
     * Id taken from the header's third field (0 when it does not parse); only the node with this
     * id reports itself as input-focused.
     */
    private int inputFocus;

    public A11y(MBView view) { this.view = view; }

    /** Whether any nodes are known. */
    public boolean any() { return !nodes.isEmpty(); }

    private static boolean has(String flags, char c) {
        // The match is case-sensitive, so in flags 'c' (checkable) and 'C' (checked) are separate
        // codes.
        return flags.indexOf(c) >= 0;
    }

    /** Whether the system's accessibility manager is enabled. */
    public static boolean on() {
        Context activity = Host.activity;
        // With no activity there is no service to ask, so accessibility counts as off.
        if (activity == null) return false;
        AccessibilityManager manager = (AccessibilityManager) activity.getSystemService(
            Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled();
    }

    /** The screen position of a node, in the view's pixels. */
    private Rect onScreen(Node node) {
        // Example: view at screen (100, 200), density 2, node at (10, 5) with w 20 and h 8 gives
        // the Rect (120, 210, 160, 226); each edge is rounded separately.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float scale = view.density;
        float[] place = placeOf(node);
        return new Rect(location[0] + Math.round(place[0] * scale),
            location[1] + Math.round(place[1] * scale),
            location[0] + Math.round((place[0] + node.w) * scale),
            location[1] + Math.round((place[1] + node.h) * scale));
    }

    /** A position relative to the root, summing parent positions. */
    private float[] placeOf(Node node) {
        float x = node.x, y = node.y;
        Node at = nodes.get(node.parent);
        // The walk stops at the root (id 0) without adding its offset, and it also stops at a
        // parent id that is not in the map; e.g. x 3 under a parent at x 10 under the root gives
        // 13.
        while (at != null && at.id != 0) {
            x += at.x;
            y += at.y;
            at = nodes.get(at.parent);
        }
        return new float[] { x, y };
    }

    /** Sends an accessibility event about a node through the view's parent. */
    private void send(int id, int type) {
        Node node = nodes.get(id);
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(view.getContext().getPackageName());
        // The id makes the event refer to the virtual node inside the view, not to the view
        // itself.
        event.setSource(view, id);
        if (node != null) {
            event.setClassName(classOf(node.role));
            if (!node.label.isEmpty()) event.getText().add(node.label);
        }
        ViewParent parent = view.getParent();
        // A view with no parent has nowhere to send the event, so the event is dropped.
        if (parent != null) parent.requestSendAccessibilityEvent(view, event);
    }

    /** The nearest ancestor not flagged 'v', or 0 when there is none. */
    private int shownHolder(Node node) {
        Node at = nodes.get(node.parent);
        // Hidden ('v') ancestors are skipped so the result matches the parent that shownKids lists
        // this node under; reaching the root or a missing id yields 0.
        while (at != null && at.id != 0 && has(at.flags, 'v'))
            at = nodes.get(at.parent);
        return at == null ? 0 : at.id;
    }

    /** The ids of the shown kids: a kid flagged 'v' is skipped and its own shown kids are listed in its place. */
    private List<Integer> shownKids(int id) {
        List<Integer> shown = new ArrayList<>();
        Node node = nodes.get(id);
        if (node == null) return shown;
        for (int kid : node.kids) {
            Node child = nodes.get(kid);
            if (child == null) continue;
            // Recursion flattens chains of hidden nodes: kids [2, 3], where 3 is flagged 'v' with
            // kids [4, 5], give [2, 4, 5].
            if (has(child.flags, 'v')) shown.addAll(shownKids(kid));
            else shown.add(kid);
        }
        return shown;
    }

    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int id) {
        // The host view's info lists the root's shown kids, so the root node itself never appears
        // as a child.
        if (id == AccessibilityNodeProvider.HOST_VIEW_ID) {
            AccessibilityNodeInfo host = AccessibilityNodeInfo.obtain(view);
            view.onInitializeAccessibilityNodeInfo(host);
            for (int kid : shownKids(0)) host.addChild(view, kid);
            return host;
        }
        Node node = nodes.get(id);
        // An id dropped by set() returns null, which tells the framework the node no longer
        // exists.
        if (node == null) return null;
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(view, id);
        info.setPackageName(view.getContext().getPackageName());
        info.setClassName(classOf(node.role));
        int holder = shownHolder(node);
        // A holder of 0 means the node sits directly under the root, so the host view becomes its
        // parent.
        if (holder != 0) info.setParent(view, holder);
        else info.setParent(view);
        for (int kid : shownKids(id)) info.addChild(view, kid);
        Rect place = onScreen(node);
        info.setBoundsInScreen(place);
        Rect visible = new Rect();
        // Visible only when part of the view is on screen and that part overlaps the node's
        // bounds.
        info.setVisibleToUser(view.getGlobalVisibleRect(visible)
            && Rect.intersects(visible, place));
        // For these roles the label is the spoken text; other roles (except TextField) put a
        // non-empty label in the content description.
        boolean isText = node.role.equals("Text") || node.role.equals("Heading")
            || node.role.equals("Link") || node.role.equals("Status");
        // a text field's text is its value; its label becomes the hint.
        if (node.role.equals("TextField")) {
            info.setText(node.value);
            info.setHintText(node.label);
            info.setEditable(true);
            info.setFocusable(true);
        } else {
            String label = node.label;
            if (isText) info.setText(label);
            else if (!label.isEmpty()) info.setContentDescription(node.label);
        }
        if (node.role.equals("Heading") || node.role.equals("ColumnHeader"))
            info.setHeading(true);
        // other roles report their value as a state description.
        if (!node.value.isEmpty() && !node.role.equals("TextField"))
            info.setStateDescription(node.value);
        if (!node.description.isEmpty())
            info.setTooltipText(node.description);
        // Flag codes: 'c' checkable, 'C' checked, 's' selected, 'd' disabled.
        info.setCheckable(has(node.flags, 'c'));
        info.setChecked(has(node.flags, 'C'));
        info.setSelected(has(node.flags, 's'));
        info.setEnabled(!has(node.flags, 'd'));
        info.setFocused(inputFocus == id);
        // The range is reported as floats in the order low, high, current.
        if (node.range)
            info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, node.low,
                node.high, node.at));
        // Action codes: 'a' click, 'i' and 'd' scroll forward and backward, 'e' expand, 'c'
        // collapse, 'x' dismiss, 'f' focus, 't' set text; 'c' and 'd' here differ from their
        // meaning in flags.
        boolean clickable = has(node.actions, 'a');
        info.setClickable(clickable);
        if (clickable || has(node.actions, 'f') || node.role.equals("TextField"))
            info.setFocusable(true);
        if (clickable) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
        if (has(node.actions, 'i')) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        if (has(node.actions, 'd')) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        if (has(node.actions, 'e')) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
        if (has(node.actions, 'c')) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE);
        if (has(node.actions, 'x')) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS);
        if (has(node.actions, 'f')) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_FOCUS);
        if (has(node.actions, 't')) {
            info.setEditable(true);
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT);
        }
        info.setAccessibilityFocused(focused == id);
        // Only the opposite of the node's current state is offered, so a focused node can only be
        // cleared and any other node can only take focus.
        info.addAction(focused == id
            ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
        return info;
    }

    @Override
    public AccessibilityNodeInfo findFocus(int which) {
        // Only accessibility focus is answered; a request for input focus always gets null.
        if (which == AccessibilityNodeInfo.FOCUS_ACCESSIBILITY && focused != -1)
            return createAccessibilityNodeInfo(focused);
        return null;
    }

    /** When hovered: finds the smallest node under the pointer and notifies the screen reader. */
    public boolean hover(MotionEvent event) {
        if (nodes.isEmpty()) return false;
        // Dividing by density turns pixels into the same units placeOf uses.
        float px = event.getX() / view.density;
        float py = event.getY() / view.density;
        int best = -1;
        float smallest = Float.MAX_VALUE;
        for (Node node : nodes.values()) {
            // the root and nodes flagged 'v' are skipped.
            if (node.id == 0 || has(node.flags, 'v')) continue;
            float[] place = placeOf(node);
            // Bounds are half-open, so a pointer on the right or bottom edge falls outside the
            // node.
            if (px < place[0] || py < place[1] || px >= place[0] + node.w
                || py >= place[1] + node.h) continue;
            // a node without actions, label or value is not reported.
            if (node.actions.isEmpty() && node.label.isEmpty() && node.value.isEmpty()) continue;
            float area = node.w * node.h;
            // With a strict less-than, the first node found keeps a tied area, and which one that
            // is depends on HashMap iteration order.
            if (area < smallest) {
                smallest = area;
                best = node.id;
            }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE:
                // The enter event for the new node goes out before the exit event for the old one;
                // staying on the same node sends nothing.
                if (best != hovered) {
                    int previous = hovered;
                    hovered = best;
                    if (best != -1) send(best, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    if (previous != -1) send(previous, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
                }
                // Reports the event as handled only while a node is under the pointer.
                return best != -1;
            case MotionEvent.ACTION_HOVER_EXIT:
                if (hovered != -1) send(hovered, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
                hovered = -1;
                return true;
            default:
                return false;
        }
    }

    /** Passes an action on to the worker when the node allows it. */
    private boolean ask(Node node, String action, char need) {
        // Both the action code and a nonzero widget are needed; without them the framework is told
        // the action failed.
        if (!has(node.actions, need) || node.widget == 0) return false;
        Native.post("a11y", "{\"id\":" + node.widget + ",\"action\":\"" + action + "\"}");
        // Only activation also announces a click event; the other actions rely on the worker's
        // next tree to show their effect.
        if (action.equals("activate")) send(node.id, AccessibilityEvent.TYPE_VIEW_CLICKED);
        return true;
    }

    @Override
    public boolean performAction(int id, int action, Bundle args) {
        // Actions on the host itself go to the view's own handling.
        if (id == AccessibilityNodeProvider.HOST_VIEW_ID)
            return view.performAccessibilityAction(action, args);
        Node node = nodes.get(id);
        if (node == null) return false;
        switch (action) {
            case AccessibilityNodeInfo.ACTION_FOCUS:
                return ask(node, "focus", 'f');
            case AccessibilityNodeInfo.ACTION_CLICK:
                return ask(node, "activate", 'a');
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
                // Asking to focus the node that is already focused fails, so no duplicate focus
                // events are sent.
                if (focused == id) return false;
                int previous = focused;
                if (previous != -1) send(previous, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                focused = id;
                // Asks the view to redraw once the focused id changes.
                view.invalidate();
                send(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                return true;
            case AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                if (focused != id) return false;
                focused = -1;
                view.invalidate();
                send(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
                return ask(node, "increment", 'i');
            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
                return ask(node, "decrement", 'd');
            case AccessibilityNodeInfo.ACTION_EXPAND:
                return ask(node, "expand", 'e');
            case AccessibilityNodeInfo.ACTION_COLLAPSE:
                return ask(node, "collapse", 'c');
            case AccessibilityNodeInfo.ACTION_DISMISS:
                return ask(node, "dismiss", 'x');
            case AccessibilityNodeInfo.ACTION_SET_TEXT: {
                // A missing argument Bundle or text is sent as an empty string; JSONObject.quote
                // escapes the text for the JSON string.
                CharSequence text = args == null ? null : args.getCharSequence(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE);
                if (!has(node.actions, 't') || node.widget == 0) return false;
                Native.post("a11y", "{\"id\":" + node.widget + ",\"action\":\"set_text\""
                    + ",\"text\":" + JSONObject.quote(text == null ? "" : text.toString()) + "}");
                return true;
            }
            default:
                return false;
        }
    }

    /** Applies the worker's tree: nodes first, then the reaped ids, then an event. */
    public void set(String wire) {
        String[] lines = wire.split("\n");
        // The header is "T", a full-tree marker, then the input-focus id, separated by U+001F; the
        // -1 limit keeps trailing empty fields.
        String[] head = lines.length > 0 ? lines[0].split("\u001f", -1) : new String[0];
        if (head.length < 3 || !head[0].equals("T")) return;
        boolean full = head[1].equals("1");
        // a delta without a known tree: ask for a full one.
        if (!full && nodes.isEmpty()) {
            Native.post("a11y", "{\"action\":\"resend\"}");
            return;
        }
        // A full tree replaces everything, so old ids vanish without being reaped one by one.
        if (full) nodes.clear();
        try {
            inputFocus = Integer.parseInt(head[2]);
        } catch (NumberFormatException unseen) {
            inputFocus = 0;
        }
        List<Node> received = new ArrayList<>();
        // ids listed as kids by the received nodes; these are kept when reaping.
        Set<Integer> inTree = new HashSet<>();
        List<Integer> reap = new ArrayList<>();
        for (int index = 1; index < lines.length; index++) {
            String[] row = lines[index].split("\u001f", -1);
            // Node fields in order: id, role, flags, x, y, w, h, label, value, description, low,
            // at, high, actions, widget, comma-separated kids.
            if (row.length < 17 || !row[0].equals("N")) continue;
            try {
                Node node = new Node();
                node.id = Integer.parseInt(row[1]);
                node.role = row[2];
                node.flags = row[3];
                node.x = Float.parseFloat(row[4]);
                node.y = Float.parseFloat(row[5]);
                node.w = Float.parseFloat(row[6]);
                node.h = Float.parseFloat(row[7]);
                node.label = row[8];
                node.value = row[9];
                node.description = row[10];
                // The range is taken as present only when the current-value field is non-empty;
                // low and high must then parse as well.
                if (!row[12].isEmpty()) {
                    node.range = true;
                    node.low = Float.parseFloat(row[11]);
                    node.at = Float.parseFloat(row[12]);
                    node.high = Float.parseFloat(row[13]);
                }
                node.actions = row[14];
                node.widget = Integer.parseInt(row[15]);
                if (!row[16].isEmpty())
                    for (String kid : row[16].split(","))
                        node.kids.add(Integer.parseInt(kid));
                // A node's line does not carry its parent, so the old parent is kept; previous
                // kids missing from the new list are queued for removal.
                Node previous = nodes.get(node.id);
                if (previous != null) {
                    node.parent = previous.parent;
                    for (int kid : previous.kids)
                        if (!node.kids.contains(kid)) reap.add(kid);
                }
                inTree.addAll(node.kids);
                nodes.put(node.id, node);
                received.add(node);
            } catch (NumberFormatException bad) {
                Host.log("a11y: a line not read: " + bad);
            }
        }
        // Parents are assigned after all lines are read, so a kid whose own line came earlier
        // still gets the parent that lists it, overriding the carried-over value.
        for (Node node : received)
            for (int kid : node.kids) {
                Node child = nodes.get(kid);
                if (child != null) child.parent = node.id;
            }
        // kids no longer listed are removed with their subtrees, unless a received node lists them.
        while (!reap.isEmpty()) {
            int dropped = reap.remove(reap.size() - 1);
            if (inTree.contains(dropped)) continue;
            Node gone = nodes.remove(dropped);
            if (gone != null) reap.addAll(gone.kids);
        }
        // Ids that no longer exist must not stay focused or hovered, or later events would name a
        // missing node.
        if (focused != -1 && !nodes.containsKey(focused)) focused = -1;
        if (hovered != -1 && !nodes.containsKey(hovered)) hovered = -1;
        AccessibilityEvent change = AccessibilityEvent.obtain(
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        // A subtree change on the host view itself tells the screen reader to query the tree
        // again.
        change.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
        change.setPackageName(view.getContext().getPackageName());
        change.setSource(view);
        ViewParent parent = view.getParent();
        if (parent != null) parent.requestSendAccessibilityEvent(view, change);
    }

    /** The Android widget class name reported for a role. */
    private static String classOf(String role) {
        // Unknown roles map to the plain android.view.View class.
        switch (role) {
            case "Button":
            case "Tab":
            case "MenuItem":
            case "Option":
                return "android.widget.Button";
            case "Checkbox":
            case "MenuItemCheckbox":
                return "android.widget.CheckBox";
            case "Radio":
            case "MenuItemRadio":
                return "android.widget.RadioButton";
            case "Switch":
                return "android.widget.Switch";
            case "Slider":
                return "android.widget.SeekBar";
            case "TextField":
                return "android.widget.EditText";
            case "ProgressBar":
                return "android.widget.ProgressBar";
            case "Combobox":
                return "android.widget.Spinner";
            case "Image":
                return "android.widget.ImageView";
            case "Table":
                return "android.widget.GridView";
            case "TabList":
                return "android.widget.TabWidget";
            case "ScrollArea":
                return "android.widget.ScrollView";
            case "Link":
            case "Heading":
            case "Status":
            case "Text":
                return "android.widget.TextView";
            default:
                return "android.view.View";
        }
    }
}
