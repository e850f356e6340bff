/*
 * Declares persistence for NodePath records: saving, looking up one or many by a path string, and
 * several removal variants that return an int.
 */
package com.sollerix.smartlight.dao;

import com.sollerix.smartlight.dto.NodePath;

import java.util.List;

public interface INodePathDao {
    boolean saveNodePath(NodePath treeNode);

    int removeNodePath(NodePath nodePath);

    int removeNodePath(String path);

    int removeNodePaths(String path);

    int removeAllNodePaths();

    NodePath getNodePath(String path);

    List<NodePath> getNodePaths(String path);
}
