package com.selnelor.cameralib.struct;

/**
 * One album folder on the camera. The id is its place in the camera's capability list, and lists
 * sort by it, so after sorting the folder the camera names first, the checked one, is at index 0.
 */
public class DirectoryBean implements Comparable<DirectoryBean> {
    private String id;
    private String name;
    private boolean checked;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int compareTo(DirectoryBean other) {
        return Integer.compare(Integer.parseInt(id), Integer.parseInt(other.id));
    }
}
