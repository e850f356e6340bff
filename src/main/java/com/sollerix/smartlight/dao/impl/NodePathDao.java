/*
 * Reads and removes NodePath rows through the ORMLite Dao from the shared DBHelper. Lookups return
 * null and the int-returning methods return -1 when the Dao is missing or a query throws;
 * otherwise they return the number of rows deleted. Several methods treat an empty path as
 * covering the whole table.
 */
package com.sollerix.smartlight.dao.impl;

import android.content.Context;
import android.text.TextUtils;

import com.sollerix.smartlight.dao.INodePathDao;
import com.sollerix.smartlight.dto.NodePath;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class NodePathDao implements INodePathDao {
    private Dao<NodePath, Integer> dao;

    public NodePathDao(Context context) {
        try {
            this.dao = DBHelper.newInstance(context).getNodePathDao();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean saveNodePath(NodePath treeNode) {
        if (this.dao != null) {
            try {
                // Inserts the node, or updates the row with the same id.
                this.dao.createOrUpdate(treeNode);
                return true;
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public List<NodePath> getNodePaths(String path) {
        if (this.dao != null) {
            try {
                // An empty or null path returns every row.
                if (TextUtils.isEmpty(path)) {
                    return this.dao.queryForAll();
                } else {
                    QueryBuilder<NodePath, Integer> queryBuilder = this.dao.queryBuilder();
                    // This is a substring match, so "a/b" also matches "x/a/b/c". Any % or _
                    // inside path also acts as a LIKE wildcard.
                    return this.dao.query(queryBuilder.where().like("path", "%" + path + "%").prepare());
                }
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public int removeNodePaths(String path) {
        if (this.dao != null) {
            try {
                DeleteBuilder<NodePath, Integer> deleteBuilder = this.dao.deleteBuilder();
                // Without a where clause the delete covers the whole table, so an empty path
                // removes every row.
                if (!TextUtils.isEmpty(path)) {
                    deleteBuilder.where().like("path", "%" + path + "%");
                }
                return this.dao.delete(deleteBuilder.prepare());
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    @Override
    public int removeNodePath(String path) {
        if (this.dao != null) {
            try {
                DeleteBuilder<NodePath, Integer> deleteBuilder = this.dao.deleteBuilder();
                // This is an exact match, unlike removeNodePaths. An empty path again deletes
                // every row.
                if (!TextUtils.isEmpty(path)) {
                    deleteBuilder.where().eq("path", path);
                }
                return this.dao.delete(deleteBuilder.prepare());
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    @Override
    public int removeAllNodePaths() {
        if (this.dao != null) {
            try {
                // A delete built with no conditions removes all rows and returns how many were
                // deleted.
                return this.dao.delete(this.dao.deleteBuilder().prepare());
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    @Override
    public NodePath getNodePath(String path) {
        if (this.dao != null) {
            try {
                // An empty path returns null rather than a row. With duplicate paths, the first
                // match is returned.
                if (!TextUtils.isEmpty(path)) {
                    List<NodePath> lst = this.dao.queryForEq("path", path);
                    if (lst != null && !lst.isEmpty()) {
                        return lst.get(0);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public int removeNodePath(NodePath nodePath) {
        if (this.dao != null && nodePath != null) {
            try {
                // Deletes by the object's id and returns the count, 0 if no row has that id.
                return this.dao.delete(nodePath);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }
}
