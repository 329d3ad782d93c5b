/*
 * Exposes user endpoints under /chat/user for reading and editing profiles, adding and removing
 * friends, and listing friends and groups. Most handlers get the caller's ID from the shared
 * worker. They take extra inputs from Bee.getRequestParam() or the path, delegate to the worker,
 * and wrap the result or true in a Results.
 */
package bee.cloud.service.chat.controller;

import bee.cloud.core.Bee;
import bee.cloud.core.db.RequestParam;
import bee.cloud.ri.mq.IM;
import bee.cloud.service.core.annotation.API;
import bee.cloud.service.core.annotation.ApiParam;
import bee.cloud.service.core.result.Results;
import bee.tool.Tool;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/chat/user")
public class UserController extends Controller {

	@API(title = "获取当前用户的基本信息")
	@GetMapping
	public Results getUserInfo() {
		Results results = new Results();
		String userId = work.getCurUserId();
		IM.User user = work.getUserInfo(userId);
		results.succeed(user);
		return results;
	}

	@API(title = "根据用户ID获取用户的基本信息", memo = "部分信息只有好友关系才能获取", param = @ApiParam(name = "user_id", title = "用户ID", required = true))
	@GetMapping("/{user_id}")
	public @ApiParam(name = "user_id", title = "用户ID", required = true)
	Results getUserInfo(
			@PathVariable("user_id") String userId) {
		// Looks up any user ID taken from the path without resolving the caller, so which fields
		// come back for non-friends is left to the worker.
		Results results = new Results();
		IM.User user = work.getUserInfo(userId);
		results.succeed(user);
		return results;
	}

	@API(title = "修改当前用户信息", memo = "只修改内容不为空的属性", param = {
			@ApiParam(name = "logo", title = "用户头像Logo"),
			@ApiParam(name = "memo", title = "用户备注"),
			@ApiParam(name = "name", title = "用户名称") })
	@PutMapping
	public @ApiParam(name = "logo", title = "用户头像Logo")
	@ApiParam(name = "memo", title = "用户备注")
	@ApiParam(name = "name", title = "用户名称")
	Results saveUserInfo() {
		Results results = new Results();
		String userId = work.getCurUserId();
		RequestParam param = Bee.getRequestParam();
		IM.User user = new IM.User();
		// The whole parameter map is loaded first and the ID is set afterwards, so a user ID sent
		// in the request cannot replace the caller's own.
		user.init(param.toMap());
		user.setUserId(userId);
		work.saveUserInfo(user);
		results.succeed(true);
		return results;
	}

	@API(title = "添加好友", memo = "添加为好友时，你也会出现在对方的好友中。", param = @ApiParam(name = "friend_id", title = "需要增加的好友用户ID", required = true))
	@PutMapping("/friend")
	public @ApiParam(name = "friend_id", title = "需要增加的好友用户ID", required = true)
	Results addUserFriend() {
		Results results = new Results();
		String userId = work.getCurUserId();
		RequestParam param = Bee.getRequestParam();
		// friend_id passes straight to the worker, which is responsible for making the link
		// two-way.
		work.addUserFriend(userId, param.asText("friend_id"));
		results.succeed(true);
		return results;
	}

	@API(title = "删除好友", memo = "删除好友时，你也会从对方的好友中删除。", param = @ApiParam(name = "friend_id", title = "需要删除的好友用户ID，多个ID用逗号“,”隔开", required = true))
	@DeleteMapping("/friend")
	public @ApiParam(name = "friend_id", title = "需要删除的好友用户ID，多个ID用逗号“,”隔开", required = true)
	Results removeUserFriend() {
		Results results = new Results();
		String userId = work.getCurUserId();
		RequestParam param = Bee.getRequestParam();
		// friend_id may hold several comma-separated IDs. Tool.Format.strToStrArr turns them into
		// an array, so one worker call removes them all.
		work.removeUserFriend(userId, Tool.Format.strToStrArr(param.asText("friend_id")));
		results.succeed(true);
		return results;
	}

	@API(title = "获取好友列表")
	@GetMapping("/friend")
	public Results getUserFriends() {
		Results results = new Results();
		String userId = work.getCurUserId();
		// The list is returned as the worker builds it, with no filtering or ordering here.
		List<IM.User> users = work.getUserFriends(userId);
		results.succeed(users);
		return results;
	}

	@API(title = "获取所在群列表")
	@GetMapping("/group")
	public Results getUserGroups() {
		Results results = new Results();
		String userId = work.getCurUserId();
		List<IM.Group> groups = work.getUserGroups(userId);
		results.succeed(groups);
		return results;
	}

}
