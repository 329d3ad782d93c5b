/*
 * Serves the REST endpoints under /chat/group for reading and changing chat groups, their leader,
 * admins, members and teams. Each handler creates a Results, reads path variables and the current
 * request's RequestParam from Bee.getRequestParam(), delegates the actual work to the inherited
 * work object, and returns its outcome through results.succeed. The handlers share no state beyond
 * work, so they can be called in any order. Only two handlers have a sequence of their own: group
 * creation (save, then leader, then first member) and the detail view (group, leader, admins,
 * first page of members, then teams).
 */
package bee.cloud.service.chat.controller;

import bee.cloud.core.Bee;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.ri.mq.IM.Group;
import bee.cloud.ri.mq.IM.User;
import bee.cloud.service.core.annotation.API;
import bee.cloud.service.core.annotation.ApiParam;
import bee.cloud.service.core.result.Results;
import bee.tool.Tool;
import bee.tool.err.BeeException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 群信息
 */
@RestController
@RequestMapping(value = {
        "/chat/group"
})
public class GroupController extends Controller {
    /**
     * 获取群信息
     *
     * @param groupId 群ID
     */
    @API(
            title = "获取群信息",
            memo = "对应机构中的团队等人员分组",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "pull_team", title = "拉取团队信息", memo = "true:表示只拉取与当前登录者所在团队，false:不拉取，默认为true，群主或管理可拉取所有团队，普通成员只能拉取自己所在的团队", type = QEnum.QType.BOOLEAN)
            }
    )
    @GetMapping(value = {
            "/{group_id}"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "pull_team", title = "拉取团队信息", memo = "true:表示只拉取与当前登录者所在团队，false:不拉取，默认为true，群主或管理可拉取所有团队，普通成员只能拉取自己所在的团队", type = QEnum.QType.BOOLEAN)
    public Results getGroupInfo(@PathVariable(value = "group_id") String groupId) {
        Results results = new Results();
        // The group is looked up first, so an unknown ID fails with a BeeException before any of
        // the leader, admin, member or team queries run.
        Group group = work.getGroup(groupId);

        if (group == null) {
            throw new BeeException("群【{}】不存在!", groupId);
        }
        // The logged-in user's ID is read once here and is used only to decide how many teams are
        // pulled below.
        String curUserId = work.getCurUserId();

        RequestParam param = Bee.getRequestParam();
        // pull_team defaults to true when the request omits it. If it is false, the whole team
        // lookup is skipped and no teams are set on the group.
        boolean pullTeam = param.asBoolean("pull_team", true);
        // 领导
        User leader = work.getGroupLeader(groupId);
        group.setLeader(leader);
        // 管理员
        List<User> admins = work.getGroupAdmin(groupId);
        group.setAdmin(admins);
        // 用户
        List<User> users = work.getGroupUsers(groupId, 1, 20);
        group.setUser(users);
        if (pullTeam) {
            // The leader is the User returned by work.getGroupLeader, and its user ID is compared
            // with the caller's ID.
            boolean isLeader = curUserId.equals(leader.getUserId());
            boolean isAdmin = false;
            // A null admin list leaves isAdmin false, so only the leader check can then grant the
            // full team view.
            if (admins != null) {
                for (User user : admins) {
                    // isAdmin is reassigned on every pass and the loop breaks on the first match,
                    // so it ends true only when some admin matches. For admins [a, b] with caller
                    // b: a gives false, b gives true and the loop stops. If nobody matches, it
                    // ends with the last comparison, which is false.
                    if (isAdmin = curUserId.equals(user.getUserId())) {
                        break;
                    }
                }
            }

            // The second argument of work.getGroupTeams picks the scope: null for the leader or an
            // admin, the caller's own ID for anyone else.
            if (isLeader || isAdmin) {
                // 群主或管理员拉取所有团队
                List<Map<String, String>> groupTeams = work.getGroupTeams(groupId, null);
                group.setTeams(groupTeams);
            } else {
                // 普通成员只拉取自己所在的团队
                List<Map<String, String>> groupTeams = work.getGroupTeams(groupId, curUserId);
                group.setTeams(groupTeams);
            }
        }
        // The same Group object carries the leader, admins, first member page and, when pulled,
        // the teams back to the client.
        results.succeed(group);
        return results;
    }

    /**
     * 删除群
     *
     * @param groupId 群ID
     */
    @API(
            title = "删除群信息",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
            }
    )
    @DeleteMapping(value = {
            "/{group_id}"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    public Results removeGroup(@PathVariable(value = "group_id") String groupId) {
        Results results = new Results();
        // The response is true as soon as work.removeGroup returns; this handler reads nothing but
        // the path ID.
        work.removeGroup(groupId);
        results.succeed(true);
        return results;
    }

    /**
     * 获取当前登录用户所在群
     */
    @API(
            title = "获取当前登录用户所在群"
    )
    @GetMapping
    public Results getGroups() {
        Results results = new Results();
        // Takes no parameters: the user whose groups are listed is always the logged-in user from
        // work.getCurUserId, never a request value.
        List<Group> groups = work.getUserGroups(work.getCurUserId());
        results.succeed(groups);
        return results;
    }

    /**
     * 保存群信息，新建群
     *
     * @return Results
     */
    @API(
            title = "新建群",
            memo = "只保存内容不为空的属性，新建者为群主。",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", memo = "默认为系统生成的19位数字"),
                    @ApiParam(name = "logo", title = "群Logo"),
                    @ApiParam(name = "memo", title = "群备注"),
                    @ApiParam(name = "name", title = "群名称"),
                    @ApiParam(name = "notice", title = "群通知"),
                    @ApiParam(name = "password", title = "群密码", memo = "设置密码时需要输入密码才能入群"),
                    @ApiParam(name = "extend", title = "扩展数据", memo = "JSON数据"),
            }
    )
    @PostMapping
    @ApiParam(name = "group_id", title = "群ID", memo = "默认为系统生成的19位数字")
    @ApiParam(name = "logo", title = "群Logo")
    @ApiParam(name = "memo", title = "群备注")
    @ApiParam(name = "name", title = "群名称")
    @ApiParam(name = "notice", title = "群通知")
    @ApiParam(name = "password", title = "群密码", memo = "设置密码时需要输入密码才能入群")
    @ApiParam(name = "extend", title = "扩展数据", memo = "JSON数据")
    public Results saveGroupInfo() {
        // 1.新建返回值对象
        Results results = new Results();
        // 2.获取参数，此参数为 @ApiParam 注解指定的值
        RequestParam param = Bee.getRequestParam();
        // group_id is optional here. A non-empty value is used as the new ID after the duplicate
        // check, otherwise one is generated.
        String groupId = param.asText("group_id");
        if (Tool.Format.noEmpty(groupId)) {
            // A duplicate ID is rejected with a BeeException before anything is written, so an
            // existing group's record is never overwritten by this route.
            if (work.getGroup(groupId) != null) {
                throw new BeeException("群【{}】已经存在!", groupId);
            }
        } else {
            // Tool.getLUID() is numeric; concatenating "" turns it into the String form that the
            // rest of the method and the response use.
            groupId = Tool.getLUID() + "";
        }

        String userId = work.getCurUserId();

        Group group = new Group();
        // init copies every request field into the Group. The two setters after it run later, so
        // the resolved group ID and the caller as leader override whatever the request map held
        // for those fields.
        group.init(param.toMap());
        // 手工处理
        group.setGroupId(groupId);
        group.setLeaderId(userId);
        // Saving the group record comes first. Setting the leader and adding the creator as the
        // first member follow, so the creator ends up as both leader and member of the new group.
        work.saveGroup(group);
        // 设置群主
        work.setGroupLeader(groupId, userId);
        // 增加用户
        work.addGroupUser(groupId, userId);

        // The ID is returned because the client may not have supplied it and otherwise would not
        // know a generated one.
        results.succeed(groupId);
        return results;
    }

    /**
     * 修改群信息
     */
    @API(
            title = "修改群信息",
            memo = "只修改内容不为空的属性",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "logo", title = "群Logo"),
                    @ApiParam(name = "memo", title = "群备注"),
                    @ApiParam(name = "name", title = "群名称"),
                    @ApiParam(name = "notice", title = "群通知"),
                    @ApiParam(name = "password", title = "群密码", memo = "设置密码时需要输入密码才能入群"),
                    @ApiParam(name = "extend", title = "扩展数据", memo = "JSON数据"),
            }
    )
    @PutMapping(value = {
            "/{group_id}"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "logo", title = "群Logo")
    @ApiParam(name = "memo", title = "群备注")
    @ApiParam(name = "name", title = "群名称")
    @ApiParam(name = "notice", title = "群通知")
    @ApiParam(name = "password", title = "群密码", memo = "设置密码时需要输入密码才能入群")
    @ApiParam(name = "extend", title = "扩展数据", memo = "JSON数据")
    public Results updateGroupInfo(@PathVariable(value = "group_id") String groupId) {
        // 1.新建返回值对象
        Results results = new Results();
        // 2.获取参数，此参数为 @ApiParam 注解指定的值
        RequestParam param = Bee.getRequestParam();

        Group group = new Group();
        // The whole request map is loaded into a fresh Group, and the path ID is then set after
        // it, so the path decides which group is saved even if the body carries another group_id.
        group.init(param.toMap());
        // 手工处理
        group.setGroupId(groupId);
        // Leader changes go through the separate PUT /{group_id}/leader/{user_id} route instead of
        // this one.
        group.setLeaderId(null);// 群组织者不允许在此修改
        // This is the same work.saveGroup call that creation uses. Unlike creation, this handler
        // does not look the group up first.
        work.saveGroup(group);
        results.succeed(true);
        return results;
    }

    /**
     * 获取指定群的人员
     */
    @API(
            title = "获取群中的多个用户",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "pageno", title = "页码", type = QEnum.QType.INTEGER, memo = "默认从第一页开始取"),
                    @ApiParam(name = "pagesize", title = "每页数量", type = QEnum.QType.INTEGER, memo = "默认为每页取20条数据"),
            }
    )
    @GetMapping(value = {
            "/{group_id}/users"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "pageno", title = "页码", type = QEnum.QType.INTEGER, memo = "默认从第一页开始取")
    @ApiParam(name = "pagesize", title = "每页数量", type = QEnum.QType.INTEGER, memo = "默认为每页取20条数据")
    public Results getGroupUsers(@PathVariable(value = "group_id") String groupId) {
        // 1.新建返回值对象
        Results results = new Results();
        // 2.获取参数，此参数为 @ApiParam 注解指定的值
        RequestParam param = Bee.getRequestParam();
        // Missing pageno or pagesize fall back to 1 and 20. Supplied values are passed to
        // work.getGroupUsers as given, with no range adjustment in this handler.
        int pageno = param.asInt("pageno", 1);
        int pagesize = param.asInt("pagesize", 20);

        List<User> users = work.getGroupUsers(groupId, pageno, pagesize);
        results.succeed(users);
        return results;
    }

    /**
     * 更换群主
     *
     * @param groupId 群ID
     */
    @API(
            title = "更换群主",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "user_id", title = "新群主用户ID", required = true),
            }
    )
    @PutMapping(value = {
            "/{group_id}/leader/{user_id}"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "user_id", title = "新群主用户ID", required = true)
    public Results changeGroupLeader(@PathVariable(value = "group_id") String groupId,
                                     @PathVariable(value = "user_id") String userId) {
        Results results = new Results();
        // Both the group and the new leader come from the path, so this request needs no body
        // parameters.
        work.changeGroupLeader(groupId, userId);
        results.succeed(true);
        return results;
    }

    // 群管理员管理

    /**
     * 增加群管理员
     *
     * @param groupId 群ID
     */
    @API(
            title = "增加群管理员",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "user_id", title = "用户ID", required = true, memo = "多个用户ID用逗号“,”隔开"),
            }
    )
    @PostMapping(value = {
            "/{group_id}/admin"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "user_id", title = "用户ID", required = true, memo = "多个用户ID用逗号“,”隔开")
    public Results addGroupAdmin(@PathVariable(value = "group_id") String groupId) {
        Results results = new Results();
        RequestParam param = Bee.getRequestParam();
        // The comma-separated user_id value is turned into an array by Tool.Format.strToStrArr and
        // handed over in one call, so several admins can be added per request.
        work.addGroupAdmin(groupId, Tool.Format.strToStrArr(param.asText("user_id")));
        results.succeed(true);
        return results;
    }

    /**
     * 移除群管理员，人员变为普通用户
     *
     * @param groupId 群ID
     */
    @API(
            title = "删除群管理员",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "user_id", title = "用户ID", required = true, memo = "多个用户ID用逗号“,”隔开"),
            }
    )
    @DeleteMapping(value = {
            "/{group_id}/admin"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "user_id", title = "用户ID", required = true, memo = "多个用户ID用逗号“,”隔开")
    public Results removeGroupAdmin(@PathVariable(value = "group_id") String groupId) {
        Results results = new Results();
        RequestParam param = Bee.getRequestParam();
        // This mirrors addGroupAdmin: the same split of user_id is used, and all listed users are
        // handed to work.removeGroupAdmin in one call.
        work.removeGroupAdmin(groupId, Tool.Format.strToStrArr(param.asText("user_id")));
        results.succeed(true);
        return results;
    }
    // 群成员管理

    /**
     * 退出群或用户被移出群
     *
     * @param groupId 群ID
     */
    @API(
            title = "退出群或被移出群",
            memo = "群主退群时为解散群",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "user_id", title = "用户ID", required = true, memo = "多个用户ID用逗号“,”隔开"),
            }
    )
    @DeleteMapping(value = {
            "/{group_id}/exit"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "user_id", title = "用户ID", required = true, memo = "多个用户ID用逗号“,”隔开")
    public Results exitGroup(@PathVariable(value = "group_id") String groupId) {
        Results results = new Results();
        RequestParam param = Bee.getRequestParam();
        // The same handler serves a user leaving and users being removed. Which case applies, and
        // what happens when the leader is among the IDs, is decided inside work.exitGroup.
        String[] userIds = Tool.Format.strToStrArr(param.asText("user_id"));
        work.exitGroup(groupId, userIds);
        results.succeed(true);
        return results;
    }

    /**
     * 增加群用户
     *
     * @param groupId 群ID
     */
    @API(
            title = "关联群用户",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "user_id", title = "用户ID", required = true, memo = "多个用户ID用逗号“,”隔开"),
            }
    )
    @PostMapping(value = {
            "/{group_id}/user"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "user_id", title = "用户ID", required = true, memo = "多个用户ID用逗号“,”隔开")
    public Results addGroupUser(@PathVariable(value = "group_id") String groupId) {
        Results results = new Results();
        RequestParam param = Bee.getRequestParam();
        // Member IDs are split the same way as for admins. Group creation calls the same
        // work.addGroupUser with a single creator ID instead of an array.
        work.addGroupUser(groupId, Tool.Format.strToStrArr(param.asText("user_id")));
        results.succeed(true);
        return results;
    }

    /**
     * 移除群用户
     *
     * @param groupId 群ID
     */
    @API(
            title = "删除群用户",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "user_id", title = "用户ID", required = true, memo = "多个用户ID用逗号“,”隔开"),
            }
    )
    @DeleteMapping(value = {
            "/{group_id}/user"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "user_id", title = "用户ID", required = true, memo = "多个用户ID用逗号“,”隔开")
    public Results removeGroupUser(@PathVariable(value = "group_id") String groupId) {
        Results results = new Results();
        RequestParam param = Bee.getRequestParam();
        // This is the counterpart of addGroupUser and uses the same comma-separated user_id split.
        work.removeGroupUser(groupId, Tool.Format.strToStrArr(param.asText("user_id")));
        results.succeed(true);
        return results;
    }

    /**
     * 保存群用户
     *
     * @param groupId 群ID
     */
    @API(
            title = "修改群中用户信息",
            memo = "只修改内容不为空的属性",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "user_id", title = "用户ID", required = true),
                    @ApiParam(name = "logo", title = "用户头像Logo"),
                    @ApiParam(name = "memo", title = "用户备注"),
                    @ApiParam(name = "name", title = "用户名称"),
            }
    )
    @PutMapping(value = {
            "/{group_id}/user"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "user_id", title = "用户ID", required = true)
    @ApiParam(name = "logo", title = "用户头像Logo")
    @ApiParam(name = "memo", title = "用户备注")
    @ApiParam(name = "name", title = "用户名称")
    public Results saveGroupUser(@PathVariable(value = "group_id") String groupId) {
        Results results = new Results();
        RequestParam param = Bee.getRequestParam();
        User user = new User();
        // The User is filled from the whole request map, so user_id, logo, memo and name come from
        // the body. The group is passed separately from the path and does not come from the map.
        user.init(param.toMap());
        work.saveGroupUser(groupId, user);
        results.succeed(true);
        return results;
    }

    /**
     * 获取群中的单个用户信息
     *
     * @param groupId 群ID
     */
    @API(
            title = "获取群中的单个用户",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "user_id", title = "用户ID", required = true),
            }
    )
    @GetMapping(value = {
            "/{group_id}/user/{user_id}"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "user_id", title = "用户ID", required = true)
    public Results getGroupUser(@PathVariable(value = "group_id") String groupId,
                                @PathVariable(value = "user_id") String userId) {
        Results results = new Results();
        User user = work.getGroupUser(groupId, userId);
        // If the lookup result is empty, a BeeException is raised that names both the user ID and
        // the group ID, so an empty user is never returned as a success.
        if (Tool.Format.isEmpty(user)) {
            throw new BeeException("用户[{}]不在群[{}]不!", userId, groupId);
        }
        results.succeed(user);
        return results;
    }

    /**
     * 在群中增加团队
     *
     * @param groupId 群ID
     */
    @API(
            title = "在群中增加团队",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "name", title = "团队名称", required = true),
                    @ApiParam(name = "sign", title = "团队标志，自定义"),
                    @ApiParam(name = "memo", title = "团队描述"),
            }
    )
    @PostMapping(value = {
            "/{group_id}/team"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "name", title = "团队名称", required = true)
    @ApiParam(name = "sign", title = "团队标志，自定义")
    @ApiParam(name = "memo", title = "团队描述")
    public Results addGroupTeam(@PathVariable(value = "group_id") String groupId) {
        Results results = new Results();
        RequestParam param = Bee.getRequestParam();

        // The entire request map, including group_id, is passed as the team data.
        // work.addGroupTeam returns the new team's ID, and that ID is the response payload.
        Map<String, String> teamInfo = param.toMap();
        String teamId = work.addGroupTeam(groupId, teamInfo);

        results.succeed(teamId);
        return results;
    }

    /**
     * 保存团队
     *
     * @param groupId 群ID
     */
    @API(
            title = "修改团队资料",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "team_id", title = "团队ID", required = true),
                    @ApiParam(name = "name", title = "团队名称"),
                    @ApiParam(name = "sign", title = "团队标志，自定义"),
                    @ApiParam(name = "memo", title = "团队描述"),
            }
    )
    @PutMapping(value = {
            "/{group_id}/team/{team_id}"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "team_id", title = "团队ID", required = true)
    @ApiParam(name = "name", title = "团队名称")
    @ApiParam(name = "sign", title = "团队标志，自定义")
    @ApiParam(name = "memo", title = "团队描述")
    public Results updateGroupTeam(@PathVariable(value = "group_id") String groupId,
                                   @PathVariable(value = "team_id") String teamId) {
        Results results = new Results();
        RequestParam param = Bee.getRequestParam();
        // The team ID comes from the path and is passed separately from the map, so the body's
        // fields only describe what to change.
        Map<String, String> teamInfo = param.toMap();
        work.updateGroupTeam(groupId, teamId, teamInfo);
        results.succeed(true);
        return results;
    }

    /**
     * 删除团队
     *
     * @param groupId 群ID
     */
    @API(
            title = "删除团队",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "team_id", title = "团队ID", required = true),
            }
    )
    @DeleteMapping(value = {
            "/{group_id}/team/{team_id}"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "team_id", title = "团队ID", required = true)
    public Results removeGroupTeam(@PathVariable(value = "group_id") String groupId,
                                   @PathVariable(value = "team_id") String teamId) {
        Results results = new Results();
        // Both IDs come from the path, and the response is true once work.removeGroupTeam returns.
        work.removeGroupTeam(groupId, teamId);
        results.succeed(true);
        return results;
    }

    /**
     * 增加团队成员
     *
     * @param groupId 群ID
     */
    @API(
            title = "增加团队成员",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "team_id", title = "团队ID", required = true),
                    @ApiParam(name = "user_id", title = "用户Id，多个ID用逗号隔开", required = true),
            }
    )
    @PostMapping(value = {
            "/{group_id}/team/{team_id}/user"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "team_id", title = "团队ID", required = true)
    @ApiParam(name = "user_id", title = "用户Id，多个ID用逗号隔开", required = true)
    public Results addGroupTeamUser(@PathVariable(value = "group_id") String groupId,
                                    @PathVariable(value = "team_id") String teamId) {
        Results results = new Results();
        RequestParam param = Bee.getRequestParam();
        String userId = param.asText("user_id");
        // Unlike the admin and member routes, team membership uses Tool.Format.strToSet, so
        // repeated IDs collapse into one entry before the call.
        Set<String> set = Tool.Format.strToSet(userId);
        work.addGroupTeamUser(groupId, teamId, set);
        results.succeed(true);
        return results;
    }

    /**
     * 获取团队成员
     *
     * @param groupId 群ID
     */
    @API(
            title = "获取团队成员",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "team_id", title = "团队ID", required = true)
            }
    )
    @GetMapping(value = {
            "/{group_id}/team/{team_id}/user"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "team_id", title = "团队ID", required = true)
    public Results getGroupTeamUser(@PathVariable(value = "group_id") String groupId,
                                    @PathVariable(value = "team_id") String teamId) {
        Results results = new Results();
        // The team's users are returned as a plain list, with no paging parameters, unlike the
        // member listing.
        List<User> users = work.getGroupTeamUser(groupId, teamId);
        results.succeed(users);
        return results;
    }

    /**
     * 删除团队成员
     *
     * @param groupId 群ID
     */
    @API(
            title = "删除团队成员",
            param = {
                    // 参数的内容即为注解 @ApiParam 设置的内容
                    @ApiParam(name = "group_id", title = "群ID", required = true),
                    @ApiParam(name = "team_id", title = "团队ID", required = true),
                    @ApiParam(name = "user_id", title = "用户Id，多个ID用逗号隔开", required = true)
            }
    )
    @DeleteMapping(value = {
            "/{group_id}/team/{team_id}/user"
    })
    @ApiParam(name = "group_id", title = "群ID", required = true)
    @ApiParam(name = "team_id", title = "团队ID", required = true)
    @ApiParam(name = "user_id", title = "用户Id，多个ID用逗号隔开", required = true)
    public Results removeGroupTeamUser(@PathVariable(value = "group_id") String groupId,
                                       @PathVariable(value = "team_id") String teamId) {
        Results results = new Results();
        RequestParam param = Bee.getRequestParam();
        String userId = param.asText("user_id");
        // The same set conversion as addGroupTeamUser is applied, so a repeated ID is removed only
        // once.
        Set<String> set = Tool.Format.strToSet(userId);
        work.removeGroupTeamUser(groupId, teamId, set);
        results.succeed(true);
        return results;
    }
}
